// Makes the game's data files from the plain text beside this file, run by the build before
// tests and packaging: java tools/MakeData.java tools OUTPUT_DIR
// p.bin (maps) and c.bin (level objects) from levels.txt, a.bin from animations.txt, s.bin from
// messages.txt and sound.bin (blank sounds), in the formats PrinceGame's loaders read.
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class MakeData
{
    // Map characters: the tile's first byte (type bits 1-5) and tile number in the level's sheet
    static final String TILE_CHARS = "#=^E";
    static final int TILE_TYPES[] = {1, 2, 4, 0};
    static final int TILE_NUMBERS[] = {1, 2, 3, 4};
    // Object characters by kind: prince start, sandman, fire, water, then 'a'-'v' message places
    // 0-21; 'E' is the exit (kind 5)
    static final String OBJECT_CHARS = "PSFW";

    /**
     * Both output folders come from the arguments: args[0] holds the text files and args[1]
     * receives the .bin files.
     */
    public static void main(String args[]) throws Exception
    {
        Path in = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        Files.createDirectories(out);
        List<byte[]> maps = new ArrayList<>();
        List<byte[]> objects = new ArrayList<>();
        // Levels are split at blank lines. read drops '\r', so CRLF files split the same way.
        for(String block : read(in.resolve("levels.txt")).trim().split("\n\n"))
        {
            List<String> rows = new ArrayList<>();
            int exitMessage = -1;
            for(String line : block.split("\n"))
                if(line.startsWith("exit "))
                    exitMessage = line.charAt(5) - 'a';
                else
                    rows.add(line);
            // The first row sets the width, and any row of another length throws.
            int w = rows.get(0).length();
            int h = rows.size();
            ByteArrayOutputStream map = new ByteArrayOutputStream();
            ByteArrayOutputStream obj = new ByteArrayOutputStream();
            short2(map, 0);
            short2(map, w);
            short2(map, h);
            short2(map, 16);
            short2(map, 16);
            for(int row = 0; row < h; row++)
            {
                if(rows.get(row).length() != w)
                    throw new IllegalArgumentException("ragged row " + row + " of level " + (maps.size() + 1));
                for(int col = 0; col < w; col++)
                {
                    char c = rows.get(row).charAt(col);
                    int t = TILE_CHARS.indexOf(c);
                    // Unknown characters and object letters become an empty tile (0, 0). For
                    // example '^' gives bytes 8 and 3.
                    map.write(t < 0 ? 0 : TILE_TYPES[t] << 1);
                    map.write(t < 0 ? 0 : TILE_NUMBERS[t]);
                    // 'E' is both tile 4 and the exit object. P, S, F and W give kinds 0-3, and -1
                    // means no object.
                    int kind = c == 'E' ? 5 : c >= 'a' && c <= 'v' ? 4 : OBJECT_CHARS.indexOf(c);
                    if(kind >= 0)
                    {
                        obj.write(kind);
                        obj.write(col);
                        obj.write(row);
                        // Each object is four bytes, so columns and rows over 255 keep only their
                        // low byte.
                        obj.write(kind == 4 ? c - 'a' : kind == 5 ? exitMessage : 0);
                    }
                }
            }
            // p.bin and c.bin stay parallel: entry n of each belongs to level n.
            maps.add(map.toByteArray());
            objects.add(obj.toByteArray());
        }
        Files.write(out.resolve("p.bin"), table(maps));
        Files.write(out.resolve("c.bin"), table(objects));

        // a.bin: a count, then each animation as a 2-byte length, image, frame count, ticks a
        // frame and six bytes a frame
        List<String> lines = lines(in.resolve("animations.txt"));
        ByteArrayOutputStream anim = new ByteArrayOutputStream();
        short2(anim, lines.size());
        for(String line : lines)
        {
            String f[] = line.split(" ");
            // A line is name, image, ticks, then one comma list per frame; the name is dropped.
            // For example, two frames give length 3 + 12 = 15. Six numbers a frame are assumed,
            // not checked.
            short2(anim, 3 + (f.length - 3) * 6);
            anim.write(Integer.parseInt(f[1]));
            anim.write(f.length - 3);
            anim.write(Integer.parseInt(f[2]));
            for(int i = 3; i < f.length; i++)
                for(String n : f[i].split(","))
                    anim.write(Integer.parseInt(n));
        }
        Files.write(out.resolve("a.bin"), anim.toByteArray());

        // s.bin: a count, 4-byte offsets that the game skips, then each string as a 2-byte length
        // and UTF-8
        lines = lines(in.resolve("messages.txt"));
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        short2(text, lines.size());
        for(String line : lines)
        {
            // The offset is taken before the string is added, so it marks where that string's
            // length field starts.
            int4(text, strings.size());
            byte b[] = line.getBytes(StandardCharsets.UTF_8);
            if(b.length > 256)
                throw new IllegalArgumentException("message longer than 256 bytes: " + line);
            short2(strings, b.length);
            strings.write(b);
        }
        // The strings follow all the offsets.
        strings.writeTo(text);
        Files.write(out.resolve("s.bin"), text.toByteArray());

        // sound.bin, low byte first: the count plus one, the offsets 0 and the end of each sound,
        // then the sounds, four blank bytes each
        ByteArrayOutputStream sound = new ByteArrayOutputStream();
        int count = 15;
        // With count 15, the values 16 and then 0, 4, ..., 60 are written: seventeen 4-byte
        // values.
        for(int i = -1; i <= count; i++)
            for(int b = 0, v = i < 0 ? count + 1 : i * 4; b < 4; b++)
                sound.write(v >> b * 8);
        sound.write(new byte[count * 4]);
        Files.write(out.resolve("sound.bin"), sound.toByteArray());
    }

    static String read(Path path) throws Exception
    {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8).replace("\r", "");
    }

    // The lines of a text file that are not blank or '#' comments
    static List<String> lines(Path path) throws Exception
    {
        List<String> lines = new ArrayList<>();
        for(String line : read(path).split("\n"))
            if(!line.trim().isEmpty() && !line.startsWith("#"))
                lines.add(line);
        return lines;
    }

    // A count, the cumulative end of each entry, then the entries
    static byte[] table(List<byte[]> entries) throws Exception
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        short2(b, entries.size());
        int end = 0;
        for(byte e[] : entries)
            int4(b, end += e.length);
        for(byte e[] : entries)
            b.write(e);
        return b.toByteArray();
    }

    /**
     * Big-endian. write keeps only the low 8 bits, so values above 65535 lose their high bits
     * without an error.
     */
    static void short2(ByteArrayOutputStream b, int v)
    {
        b.write(v >> 8);
        b.write(v);
    }

    static void int4(ByteArrayOutputStream b, int v)
    {
        short2(b, v >> 16);
        short2(b, v);
    }
}
