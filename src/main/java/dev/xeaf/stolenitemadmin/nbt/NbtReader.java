package dev.xeaf.stolenitemadmin.nbt;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Reads GZIP-compressed NBT into plain Java values: a compound as a {@link Map} in file order, a
 * list as a {@link List}, and every other tag as its boxed number, {@link String} or array, so that
 * {@link NbtWriter} writes each back as the same tag type.
 */
public final class NbtReader {

    private NbtReader() {
    }

    /** Reads the root compound of a GZIP-compressed NBT file, such as a player's {@code .dat}. */
    public static Map<String, Object> readCompressedCompound(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return read(in);
        }
    }

    /** Reads the root compound of GZIP-compressed NBT bytes, such as {@code ItemStack.serializeAsBytes()}. */
    public static Map<String, Object> readCompound(byte[] bytes) throws IOException {
        return read(new ByteArrayInputStream(bytes));
    }

    private static Map<String, Object> read(InputStream raw) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(raw)))) {
            if (in.readByte() != 10) {
                throw new IOException("The root tag is not a compound");
            }
            in.readUTF();
            return readCompoundBody(in);
        }
    }

    private static Map<String, Object> readCompoundBody(DataInputStream in) throws IOException {
        Map<String, Object> compound = new LinkedHashMap<>();
        for (byte type = in.readByte(); type != 0; type = in.readByte()) {
            String name = in.readUTF();
            compound.put(name, readPayload(in, type));
        }
        return compound;
    }

    private static Object readPayload(DataInputStream in, byte type) throws IOException {
        return switch (type) {
            case 1 -> in.readByte();
            case 2 -> in.readShort();
            case 3 -> in.readInt();
            case 4 -> in.readLong();
            case 5 -> in.readFloat();
            case 6 -> in.readDouble();
            case 7 -> {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                yield bytes;
            }
            case 8 -> in.readUTF();
            case 9 -> {
                byte elementType = in.readByte();
                int length = in.readInt();
                List<Object> list = new ArrayList<>(length);
                for (int i = 0; i < length; i++) {
                    list.add(readPayload(in, elementType));
                }
                yield list;
            }
            case 10 -> readCompoundBody(in);
            case 11 -> {
                int[] ints = new int[in.readInt()];
                for (int i = 0; i < ints.length; i++) {
                    ints[i] = in.readInt();
                }
                yield ints;
            }
            case 12 -> {
                long[] longs = new long[in.readInt()];
                for (int i = 0; i < longs.length; i++) {
                    longs[i] = in.readLong();
                }
                yield longs;
            }
            default -> throw new IOException("Unknown NBT tag type " + type);
        };
    }
}
