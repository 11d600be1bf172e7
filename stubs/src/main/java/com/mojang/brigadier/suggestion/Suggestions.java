// Brigadier replacement (a small working command parser written for this project).
package com.mojang.brigadier.suggestion;

import java.util.List;

/** The completions offered for the word being typed. */
public record Suggestions(List<String> texts) {}
