package com.norvatia.ml.algo.languageprediction;

import com.optimaize.langdetect.DetectedLanguage;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfile;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.norvatia.ml.nlp.util.NLPUtils;
import com.norvatia.ml.wrapper.conf.ConfManager;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class LanguagePrediction {

    private static final Logger LOGGER = Logger.getLogger(LanguagePrediction.class.getName());

    /**
     * Each run of the listed symbols and digits becomes a single space before detection, so mainly
     * letters feed the n-gram profiles.
     */
    private static final String LANGUAGE_FILTER_REGEX = "[!$%^&*()_+|~=`{}\\[\\]:\\\";'<>/?,.0-9()-]+";

    /**
     * Set only by init; predictLanguage requires init to have run first.
     */
    private static LanguageDetector languageDetector;

    // @formatter:off
    /**
     * A new "LanguageProfileReader" instance reads the language profiles for
     * language detection. Two ways to read language profiles:
     *
     * 1) Default/Inbuilt language-profiles.
     *
     * 2) Load custom language-profiles.
     *    If custom language-profiles exists in resources/languageprofile
     *    All language profile files present in the path
     *    "resources/languageprofile" will be loaded by default.
     */
    // @formatter:on
    protected static void init() throws MLException {
        List<LanguageProfile> languageProfiles;
        try {

            File customLanguages = new File(
                    ConfManager.getResourceDirPath() + File.separator + "languageprofile");

            // When this directory exists, its profiles replace the built-in set rather than adding
            // to it.
            if ((customLanguages.exists()) && (customLanguages.isDirectory())) {
                languageProfiles = new LanguageProfileReader().readAll(customLanguages);
                LOGGER.info("Loaded language-profiles from resources/languageprofile directory");
                // The supplier form means the language list is joined only when INFO logging is
                // enabled.
                LOGGER.info(() -> languageProfiles
                        .stream().map(profile -> profile.getLocale().getLanguage())
                        .collect(Collectors.joining(",")));
            }
            else {
                languageProfiles = new LanguageProfileReader().readAllBuiltIn();
                LOGGER.info("Loaded all built-in languages");
            }

        }
        catch (IOException e) {
            throw new MLException(e.getMessage(), e);
        }

        // Languages below 0.5 confidence are left out of the results. Texts shorter than 10
        // characters use the library's short-text algorithm.
        languageDetector = LanguageDetectorBuilder.create(NgramExtractors.standard())
                .minimalConfidence(0.5).withProfiles(languageProfiles).shortTextAlgorithm(10)
                .build();
    }

    /**
     * Predicts the suitable languages with probability for the incoming text
     *
     * @param inputText incoming text for language prediction
     * @return JSONObject with key as language & value as its probability
     * @throws MLException if inputText is invalid
     */
    public static JSONObject predictLanguage(String inputText) throws MLException {

        if (NLPUtils.isValidString(inputText)) {
            List<DetectedLanguage> probability = languageDetector
                    .getProbabilities(inputText.replaceAll(LANGUAGE_FILTER_REGEX, " "));
            // Keys are locale language codes and values are rounded to two decimals. If no
            // language clears the confidence threshold, the object is empty.
            JSONObject probResult = new JSONObject();
            probability.forEach(probs -> probResult.put(probs.getLocale().getLanguage(),
                    MathUtils.twoDecimalFormat(probs.getProbability())));
            return probResult;
        }
        else {
            // Rejected input becomes a BAD_REQUEST rather than reaching the detector.
            throw new MLException(StatusCode.BAD_REQUEST,
                    "Input text to Langauge prediction is not valid.", null);
        }

    }

}
