/*
 * Encodes a map tree as NBT: each value's Java type picks the tag id, and compounds and lists
 * recurse through writePayload. writeRawCompound builds the GZIP bytes in memory, and
 * writeCompressedCompound saves those bytes to a file. The ids from typeOf match the cases that
 * NbtReader decodes, so a value read back comes in as the same Java type.
 */
package dev.xeaf.stolenitemadmin.nbt;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Writes plain Java values as GZIP-compressed NBT with an empty root name: the inverse of
 * {@link NbtReader}. An empty list is written with the end tag as its element type, as Minecraft does.
 */
public final class NbtWriter {

    private NbtWriter() {
    }

    /** Writes a root compound to a file, replacing it; the bytes are built in full before the file is touched. */
    public static void writeCompressedCompound(Path file, Map<String, Object> root) throws IOException {
        // With no options, Files.write creates the file or truncates it before writing.
        Files.write(file, writeRawCompound(root));
    }

    /** Writes a root compound to GZIP-compressed NBT bytes, the form {@code ItemStack.deserializeBytes} reads. */
    public static byte[] writeRawCompound(Map<String, Object> root) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the GZIP stream writes its trailer, so toByteArray must run after this block or
        // the bytes would be cut short.
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            // Tag id 10 is a compound, followed by its empty name.
            out.writeByte(10);
            out.writeUTF("");
            writeCompoundBody(out, root);
        }
        return bytes.toByteArray();
    }

    private static void writeCompoundBody(DataOutputStream out, Map<?, ?> compound) throws IOException {
        for (Map.Entry<?, ?> entry : compound.entrySet()) {
            byte type = typeOf(entry.getValue());
            out.writeByte(type);
            // writeUTF writes modified UTF-8 after a two-byte length and throws for a name longer
            // than 65535 bytes.
            out.writeUTF(String.valueOf(entry.getKey()));
            writePayload(out, type, entry.getValue());
        }
        // Tag id 0 ends the compound.
        out.writeByte(0);
    }

    private static void writePayload(DataOutputStream out, byte type, Object value) throws IOException {
        switch (type) {
            case 1 -> out.writeByte((Byte) value);
            case 2 -> out.writeShort((Short) value);
            case 3 -> out.writeInt((Integer) value);
            case 4 -> out.writeLong((Long) value);
            case 5 -> out.writeFloat((Float) value);
            case 6 -> out.writeDouble((Double) value);
            case 7 -> {
                out.writeInt(((byte[]) value).length);
                out.write((byte[]) value);
            }
            case 8 -> out.writeUTF((String) value);
            case 9 -> {
                List<?> list = (List<?>) value;
                // The first element fixes the type of the whole list: [1, 2] as Integers is
                // written as id 3 with length 2, and a later element of another type fails its
                // cast.
                byte elementType = list.isEmpty() ? 0 : typeOf(list.get(0));
                out.writeByte(elementType);
                out.writeInt(list.size());
                for (Object element : list) {
                    writePayload(out, elementType, element);
                }
            }
            case 10 -> writeCompoundBody(out, (Map<?, ?>) value);
            case 11 -> {
                out.writeInt(((int[]) value).length);
                for (int i : (int[]) value) {
                    out.writeInt(i);
                }
            }
            // Only id 12 gets here, since typeOf returns 1 to 12 and the other ids have their own
            // cases.
            default -> {
                out.writeInt(((long[]) value).length);
                for (long l : (long[]) value) {
                    out.writeLong(l);
                }
            }
        }
    }

    private static byte typeOf(Object value) throws IOException {
        if (value instanceof Byte) {
            return 1;
        } else if (value instanceof Short) {
            return 2;
        } else if (value instanceof Integer) {
            return 3;
        } else if (value instanceof Long) {
            return 4;
        } else if (value instanceof Float) {
            return 5;
        } else if (value instanceof Double) {
            return 6;
        } else if (value instanceof byte[]) {
            return 7;
        } else if (value instanceof String) {
            return 8;
        } else if (value instanceof List) {
            return 9;
        } else if (value instanceof Map) {
            return 10;
        } else if (value instanceof int[]) {
            return 11;
        } else if (value instanceof long[]) {
            return 12;
        }
        // A null or any unlisted type, such as a Boolean, fails the write with an IOException.
        throw new IOException("No NBT tag type for " + (value == null ? "null" : value.getClass().getName()));
    }
}
