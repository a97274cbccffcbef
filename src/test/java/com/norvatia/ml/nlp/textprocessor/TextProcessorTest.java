/*
 * Exercises the TextProcessor builder and the Keyword helpers directly in the test JVM. setText
 * begins a chain in which the do methods pick the stages to run. process runs them, and afterwards
 * the getters return arrays aligned one to one with the tokens. The Keyword tests show three
 * outputs for the same kind of text: whole noun phrases, the separate words of those phrases, and
 * lemmatized nouns.
 */
package com.norvatia.ml.nlp.textprocessor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.nlp.keywordextraction.Keyword;
import com.norvatia.ml.wrapper.TestService;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TextProcessorTest {

    @BeforeAll
    static void start() throws Exception {
        // Starting the shared service also runs TestService's static setup, which sets the
        // ml.resources and ml.home properties before TextProcessor is first used.
        TestService.start();
    }

    @Test
    void processesTokensTagsLemmasChunksAndParse() throws Exception {
        TextProcessor result = TextProcessor.setText("The company provides services.").doTokenization().doPOS().doLemmatization()
                .doChunking().doSentenceParsing().process();

        assertArrayEquals(new String[] { "The", "company", "provides", "services", "." }, result.getTokens());
        assertArrayEquals(new String[] { "DT", "NN", "VBZ", "NNS", "." }, result.getPOSTags());
        assertEquals("the company provide service .", String.join(" ", result.getLemmas()).toLowerCase());
        // B- opens a chunk, I- continues it and O marks a token outside any chunk. So "The
        // company" is one noun phrase, "provides" one verb phrase, and "." stands alone.
        assertArrayEquals(new String[] { "B-NP", "I-NP", "B-VP", "B-NP", "O" }, result.getChunks());
        assertTrue(result.getParsedSentence().startsWith("(TOP (S (NP (DT The) (NN company))"), result.getParsedSentence());

        // The pipe is escaped because the argument is a regular expression; splitting on a literal
        // pipe keeps "b c" as one token.
        assertArrayEquals(new String[] { "a", "b c", "d" }, TextProcessor.setText("a|b c|d").doTokenization("\\|").process().getTokens());

        // setText itself rejects empty text with BAD_REQUEST, before any stage has been chosen.
        MLException empty = assertThrows(MLException.class, () -> TextProcessor.setText(""));
        assertEquals(StatusCode.BAD_REQUEST, empty.getStatusCode());
    }

    @Test
    void keywordsAreNounPhrasesNounsAndLemmas() throws Exception {
        String text = "The bank offers loan services. Small shops need accounting software.";

        List<String> phrases = Keyword.getKeywords(text).stream().map(Keyword::getKeyword).collect(Collectors.toList());
        // getKeywords keeps multi-word noun phrases whole, getAllKeywords splits them into words,
        // and extractKeywords returns lemmas, so "services" becomes "service". The verbs and the
        // adjective "Small" appear in none of the three.
        assertEquals(Arrays.asList("bank", "loan services", "shops", "accounting software"), phrases);
        assertEquals(Arrays.asList("bank", "loan", "services", "shops", "accounting", "software"), Keyword.getAllKeywords(text));
        assertEquals(Arrays.asList("bank", "loan", "service"), Keyword.extractKeywords("The bank offers loan services."));
    }
}
