/*
 * Turns objects into bytes and back with Java's built-in object serialization. try-with-resources
 * closes both streams on success and on failure. serialize needs obj and everything it references
 * to be Serializable or it throws, and deserialize returns a plain Object that the caller must
 * cast.
 */
package com.alibaba.schedulerx.worker.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializationUtil {
    public static byte[] serialize(Object obj) throws IOException {
        try (ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutStream = new ObjectOutputStream(byteOutStream)) {
            objectOutStream.writeObject(obj);
            return byteOutStream.toByteArray();
        }
    }

    public static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
        try (ByteArrayInputStream byteInStream = new ByteArrayInputStream(bytes);
                ObjectInputStream objectInStream = new ObjectInputStream(byteInStream)) {
            // Fails with ClassNotFoundException if a class in the stream cannot be resolved.
            return objectInStream.readObject();
        }
    }
}
