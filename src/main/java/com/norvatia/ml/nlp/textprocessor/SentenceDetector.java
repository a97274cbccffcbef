package com.norvatia.ml.nlp.textprocessor;

import com.norvatia.ml.wrapper.exception.MLException;

import opennlp.tools.cmdline.parser.ParserTool;
import opennlp.tools.parser.Parse;
import opennlp.tools.parser.ParserFactory;
import opennlp.tools.sentdetect.SentenceDetectorME;
import opennlp.tools.tokenize.TokenizerME;

/**
 * Splits a text into sentences and parses a sentence into its constituents.
 */
public class SentenceDetector {

    public static String[] doSentenceSplitting(String text) throws MLException {
        SentenceDetectorME sentenceDetector = new SentenceDetectorME(NLPModelLoader.getInstance().getSentenceModel());
        return sentenceDetector.sentDetect(text);
    }

    /**
     * @return the best parse in bracketed form, such as "(TOP (S (NP (NNS Cats)) (VP (VBP
     *         sleep))))"
     */
    protected static String doSentenceParsing(String sentence) throws MLException {
        Parse[] parses = ParserTool.parseLine(sentence, ParserFactory.create(NLPModelLoader.getInstance().getParserModel()),
                new TokenizerME(NLPModelLoader.getInstance().getTokenizerModel()), 1);
        StringBuffer parsed = new StringBuffer();
        if (parses.length > 0) {
            parses[0].show(parsed);
        }
        return parsed.toString();
    }
}
