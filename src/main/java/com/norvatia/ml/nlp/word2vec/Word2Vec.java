package com.norvatia.ml.nlp.word2vec;

import com.norvatia.ml.nlp.util.NLPFiles;
import com.norvatia.ml.wrapper.exception.MLException;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Word vectors from the resource folder's vector file (GloVe text format), and the vector of a
 * text: the average of its known words' vectors.
 */
public class Word2Vec {

    private static volatile Map<String, double[]> vectors;

    /**
     * Loads the vector file on the first call; later calls keep what was loaded.
     */
    public static synchronized void init() throws MLException {
        if (vectors != null) {
            return;
        }
        Map<String, double[]> loaded = new HashMap<>();
        try (BufferedReader reader = Files.newBufferedReader(Paths.get(NLPFiles.WORD_VECTORS_PATH), StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split(" ");
                if (parts.length < 2) {
                    continue;
                }
                double[] vector = new double[parts.length - 1];
                for (int i = 1; i < parts.length; i++) {
                    vector[i - 1] = Double.parseDouble(parts[i]);
                }
                loaded.put(parts[0], vector);
            }
        }
        catch (IOException | NumberFormatException e) {
            throw new MLException("Cannot read the word vector file", e);
        }
        vectors = loaded;
    }

    /**
     * @return the average vector of the text's known words (matched in lower case), or null when
     *         none is known
     */
    public static double[] getVector(String text) throws MLException {
        if (vectors == null) {
            init();
        }
        double[] sum = null;
        int known = 0;
        for (String word : text.toLowerCase().split("\\s+")) {
            double[] vector = vectors.get(word);
            if (vector == null) {
                continue;
            }
            if (sum == null) {
                sum = new double[vector.length];
            }
            for (int i = 0; i < sum.length; i++) {
                sum[i] += vector[i];
            }
            known++;
        }
        if (sum != null) {
            for (int i = 0; i < sum.length; i++) {
                sum[i] /= known;
            }
        }
        return sum;
    }

    /**
     * @return the cosine of the two texts' vectors, or NaN when either has no known word
     */
    public static double findWordSimilarity(String first, String second) throws MLException {
        double[] a = getVector(first);
        double[] b = getVector(second);
        if (a == null || b == null) {
            return Double.NaN;
        }
        double dot = 0;
        double normA = 0;
        double normB = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            normA += a[i] * a[i];
            normB += b[i] * b[i];
        }
        return dot / Math.sqrt(normA * normB);
    }
}
