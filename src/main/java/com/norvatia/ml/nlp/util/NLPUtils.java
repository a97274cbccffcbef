package com.norvatia.ml.nlp.util;

import com.norvatia.ml.wrapper.exception.MLException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class NLPUtils {

    /**
     * Penn Treebank noun tags.
     */
    public static final Set<String> NOUNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("NN", "NNS", "NNP", "NNPS")));

    private static Set<String> stopWords;

    /**
     * @return true when the text holds at least one letter or digit
     */
    public static boolean isValidString(String text) {
        return text != null && text.codePoints().anyMatch(Character::isLetterOrDigit);
    }

    /**
     * Drops markup tags and control characters and folds runs of white space into one space.
     */
    public static String cleanText(String text) {
        return text.replaceAll("<[^>]*>", " ").replaceAll("[\\p{Cntrl}\\s]+", " ").trim();
    }

    /**
     * The stop words of the resource folder, lower case, loaded on the first call.
     */
    public static synchronized Set<String> getStopWords() throws MLException {
        if (stopWords == null) {
            try {
                stopWords = Files.readAllLines(Paths.get(NLPFiles.STOP_WORDS_PATH), StandardCharsets.UTF_8).stream()
                        .map(String::trim).filter(word -> !word.isEmpty()).collect(Collectors.toSet());
            }
            catch (IOException e) {
                throw new MLException("Cannot read the stop words file", e);
            }
        }
        return stopWords;
    }

    /**
     * Sorts by value, highest first; equal values keep their order.
     */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map) {
        return map.entrySet().stream().sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (first, second) -> first, LinkedHashMap::new));
    }
}
