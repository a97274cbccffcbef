/*
 * Saves an object graph to a file and loads it back with Kryo, without registering classes first.
 * Writing creates the file's folders and replaces any file already there. Reading must be given
 * the same class the object was written as, since writeObject stores no class name for the top
 * object.
 */
package com.norvatia.ml.wrapper.util;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.norvatia.ml.wrapper.exception.MLException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Writes objects to files and reads them back with Kryo. A Kryo instance is not thread-safe, so
 * each call makes its own.
 */
public class KryoWrapper {

    private static Kryo newKryo() {
        Kryo kryo = new Kryo();
        // Lets unregistered classes be written and read, so callers need not register each class
        // first.
        kryo.setRegistrationRequired(false);
        return kryo;
    }

    public static void objectToFile(String path, Object object) throws MLException {
        Path file = Paths.get(path);
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            // Closing Output flushes its buffer to the file; try-with-resources makes sure it
            // happens.
            try (Output output = new Output(Files.newOutputStream(file))) {
                newKryo().writeObject(output, object);
            }
        }
        catch (IOException e) {
            throw new MLException("Cannot write " + path, e);
        }
    }

    public static <T> T fileToObject(String path, Class<T> type) throws MLException {
        try (Input input = new Input(Files.newInputStream(Paths.get(path)))) {
            return newKryo().readObject(input, type);
        }
        catch (IOException e) {
            throw new MLException("Cannot read " + path, e);
        }
    }
}
