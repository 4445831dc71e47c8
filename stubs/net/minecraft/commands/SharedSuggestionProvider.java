// Stand-in for Minecraft's SharedSuggestionProvider: offers the candidates that match the word being typed.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public interface SharedSuggestionProvider {
    // A candidate matches from its start, or after its namespace ("ca" finds "minecraft:cat").
    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        for (String candidate : candidates) {
            String lower = candidate.toLowerCase(Locale.ROOT);
            if (lower.startsWith(typed) || lower.startsWith(typed, lower.indexOf(':') + 1)) builder.suggest(candidate);
        }
        return builder.buildFuture();
    }
}
