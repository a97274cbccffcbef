/*
 * Finds noun-based keywords in text by tagging it through TextProcessor with lemmatization and
 * checking each POS tag against NLPUtils.NOUNS. The two doc-level methods first split the text
 * into sentences and clean each one. extractNounPhrases groups runs of adjacent noun tags into
 * Keyword objects, each copying its slice of tokens, tags and lemmas and recording the phrase
 * text, length and capitalization. The other extractors return single noun tokens or lemmas as
 * plain strings.
 */
package com.norvatia.ml.nlp.keywordextraction;

import com.norvatia.ml.nlp.textprocessor.SentenceDetector;
import com.norvatia.ml.nlp.textprocessor.TextProcessor;
import com.norvatia.ml.nlp.util.NLPUtils;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Extracting Keywords from a document using syntactic patterns. 
 */
public class Keyword {

    //word length of a keyword 
    private final int keyLength;

    //Capitalized-true
    private final boolean isCapitalized;

    private final String[] tokens;

    private final String[] posTags;

    private final String[] lemma;

    private String keyword = "";

    /**
     * start and end are inclusive indexes into the parallel arrays, so end must not be before
     * start. For start 2 and end 4, keyLength is 3 and tokens 2, 3 and 4 are copied.
     */
    private Keyword(String[] tokens, String[] posTags, String[] lemmas, int start, int end) {

        keyLength = (end - start) + 1;

        this.tokens = new String[keyLength];
        this.posTags = new String[keyLength];
        this.lemma = new String[keyLength];

        int index = 0;

        for (int i = start; i <= end; i++) {

            this.tokens[index] = tokens[i];
            this.posTags[index] = posTags[i];
            this.lemma[index] = lemmas[i];
            // Each token is added with a leading space, so the joined text is trimmed after the
            // loop; tokens New and York become "New York".
            keyword += " " + this.tokens[index];
            index++;
        }

        keyword = keyword.trim();

        // The phrase counts as capitalized when its first token starts with an upper-case letter
        // or carries the NNP tag. An empty first token would make charAt throw.
        isCapitalized = Character.isUpperCase(this.tokens[0].charAt(0)) || this.posTags[0].equals("NNP");

    }

    public static LinkedList<Keyword> getKeywords(String doc) throws MLException {
        String[] sentences = SentenceDetector.doSentenceSplitting(doc);
        LinkedList<Keyword> docKeywords = new LinkedList<Keyword>();
        for (String sentence : sentences) {
            sentence = NLPUtils.cleanText(sentence);
            LinkedList<Keyword> keywords = extractNounPhrases(sentence);
            docKeywords.addAll(keywords);
        }
        return docKeywords;
    }

    /**
     * Unlike getKeywords, this keeps every noun token as a separate string, so adjacent nouns are
     * not joined into one phrase.
     */
    public static LinkedList<String> getAllKeywords(String doc) throws MLException {
        String[] sentences = SentenceDetector.doSentenceSplitting(doc);
        LinkedList<String> docKeywords = new LinkedList<String>();
        for (String sentence : sentences) {
            sentence = NLPUtils.cleanText(sentence);
            LinkedList<String> keywords = extractAllNounPhrases(sentence);
            docKeywords.addAll(keywords);
        }
        return docKeywords;
    }

    private static LinkedList<Keyword> extractNounPhrases(String text) throws MLException {

        TextProcessor textData = TextProcessor.setText(text).doLemmatization().process();

        String[] tokens = textData.getTokens();
        String[] posTags = textData.getPOSTags();
        String[] lemmas = textData.getLemmas();

        LinkedList<Keyword> keywords = new LinkedList<Keyword>();
        for (int i = 0; i < tokens.length; i++) {

            if (NLPUtils.NOUNS.contains(posTags[i])) {
                int start = i;
                int end = i;
                // The inner loop also advances the outer index, so a run of nouns yields one
                // Keyword and scanning resumes after the run. If tokens 0, 1 and 3 have noun tags
                // and token 2 does not, two phrases result: one over 0 to 1 and one over 3 alone.
                while (((i + 1) < tokens.length) && NLPUtils.NOUNS.contains(posTags[i + 1])) {
                    i = i + 1;
                    end = i;
                }

                // Create Keyword
                Keyword keyword = new Keyword(tokens, posTags, lemmas, start, end);
                keywords.add(keyword);
            }
        }
        return keywords;
    }
    
    public static LinkedList<String> extractAllNounPhrases(String text) throws MLException {

        TextProcessor textData = TextProcessor.setText(text).doLemmatization().process();

        String[] tokens = textData.getTokens();
        String[] posTags = textData.getPOSTags();
        
        LinkedList<String> keywords = new LinkedList<String>();
        for (int i = 0; i < tokens.length; i++) {
            if (NLPUtils.NOUNS.contains(posTags[i])) {
                keywords.add(tokens[i]);
            }
        }
        return keywords;
    }

    /**
     * Returns the lemma rather than the surface token for each noun, in text order and with
     * duplicates kept. It works on the text as given, without sentence splitting or cleaning.
     */
    public static List<String> extractKeywords(String text) throws MLException {

        TextProcessor textData = TextProcessor.setText(text).doLemmatization().process();

        String[] tokens = textData.getTokens();
        String[] posTags = textData.getPOSTags();
        String[] lemmas = textData.getLemmas();

        List<String> keywords = new ArrayList<>();
        for (int i = 0; i < tokens.length; i++) {
            if (NLPUtils.NOUNS.contains(posTags[i])) {
                keywords.add(lemmas[i]);
            }
        }
        return keywords;
    }

    public String[] getTokens() {
        return tokens;
    }

    public String getKeyword() {
        return keyword;
    }

    public String[] getLemma() {
        return lemma;
    }

    public String[] getPosTags() {
        return posTags;
    }

    public int getKeyLength() {
        return keyLength;
    }

    public boolean isCapitalized() {
        return isCapitalized;
    }
}
