// Stand-in for Brigadier's CommandSyntaxException: thrown for an unknown, refused or incomplete command.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /**
     * Brigadier's own constructor takes an exception type and message, not a string.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
