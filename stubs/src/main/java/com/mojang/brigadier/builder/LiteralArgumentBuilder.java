// Brigadier replacement (a small working command parser written for this project).
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    private LiteralArgumentBuilder(String literal) { this.literal = literal; }

    public static <S> LiteralArgumentBuilder<S> literal(String name) { return new LiteralArgumentBuilder<>(name); }

    @Override
    public String getName() { return literal; }

    @Override
    protected LiteralArgumentBuilder<S> getThis() { return this; }

    /**
     * Brigadier's literal builder has no parse; here null means no match.
     */
    @Override
    public Object parse(String word) { return word.equals(literal) ? word : null; }
}
