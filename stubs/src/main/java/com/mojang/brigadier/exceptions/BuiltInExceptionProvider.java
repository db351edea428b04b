// Stand-in for Brigadier: the built-in parse and dispatch errors.
package com.mojang.brigadier.exceptions;

public interface BuiltInExceptionProvider {
    SimpleCommandExceptionType readerExpectedInt();

    SimpleCommandExceptionType readerExpectedLong();

    SimpleCommandExceptionType readerExpectedDouble();

    SimpleCommandExceptionType readerExpectedFloat();

    SimpleCommandExceptionType readerExpectedBool();

    SimpleCommandExceptionType readerExpectedStartOfQuote();

    SimpleCommandExceptionType readerExpectedEndOfQuote();

    SimpleCommandExceptionType dispatcherUnknownCommand();

    SimpleCommandExceptionType dispatcherUnknownArgument();

    SimpleCommandExceptionType dispatcherExpectedArgumentSeparator();

    DynamicCommandExceptionType readerInvalidInt();

    DynamicCommandExceptionType readerInvalidLong();

    DynamicCommandExceptionType readerInvalidDouble();

    DynamicCommandExceptionType readerInvalidFloat();

    DynamicCommandExceptionType readerInvalidBool();

    DynamicCommandExceptionType readerInvalidEscape();

    DynamicCommandExceptionType readerExpectedSymbol();

    DynamicCommandExceptionType literalIncorrect();

    DynamicCommandExceptionType dispatcherParseException();

    Dynamic2CommandExceptionType integerTooLow();

    Dynamic2CommandExceptionType integerTooHigh();

    Dynamic2CommandExceptionType longTooLow();

    Dynamic2CommandExceptionType longTooHigh();

    Dynamic2CommandExceptionType doubleTooLow();

    Dynamic2CommandExceptionType doubleTooHigh();

    Dynamic2CommandExceptionType floatTooLow();

    Dynamic2CommandExceptionType floatTooHigh();
}
