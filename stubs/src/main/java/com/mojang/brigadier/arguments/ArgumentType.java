// Brigadier replacement (a small working command parser written for this project).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Parses one word of the command line. */
public interface ArgumentType<T> {
    T parse(String word) throws CommandSyntaxException;
}
