import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the game's resource files (res.bin, cos.bin, mel.bin, levels.bin, boss.bin) in the
 * layouts that GameController, LevelGame and LevelLoader read. The art is placeholder: every
 * sprite is a solid box of its size, the full-screen pictures and the font sheet are blank, and
 * the melodies are empty. Run: java tools/MakeResources.java src/main/resources/a/res
 */
public class MakeResources {

    /**
     * The buffer for the file being written; file() replaces it for each file.
     */
    static ByteArrayOutputStream out;

    static void write8(int value) {
        out.write(value);
    }

    /**
     * Little-endian. Negative values go out in two's complement, so -8 is written as 0xF8, 0xFF.
     */
    static void write16(int value) {
        out.write(value & 0xff);
        out.write(value >> 8 & 0xff);
    }

    /** One image record: a plain box (all bits set) or a blank picture, with or without a mask. */
    static void image(int width, int height, int frames, boolean solid, boolean mask) {
        write16(width);
        write16(height);
        write16(frames);
        // One bit a pixel and width / 8 bytes a row, so widths must be multiples of 8. For 80 x 63
        // that is 630 bytes; with the 6-byte header and the mask flag it comes to 637.
        int size = (width >> 3) * height * frames;
        for (int i = 0; i < size; i++) {
            write8(solid ? 0xff : 0);
        }
        // A mask flag byte, then, if set, a mask as large as the pixels with every bit opaque.
        write8(mask ? 1 : 0);
        for (int i = 0; mask && i < size; i++) {
            write8(0xff);
        }
    }

    static void box(int width, int height, int frames) {
        image(width, height, frames, true, false);
    }

    static void picture(int width, int height) {
        image(width, height, 1, false, false);
    }

    /**
     * The readers take records from fixed offsets, so a size change fails here instead of shifting
     * later records.
     */
    static void expect(int offset, String what) {
        if (out.size() != offset) {
            throw new IllegalStateException(what + " at " + out.size() + ", not " + offset);
        }
    }

    static void res() {
        picture(80, 63);           // font sheet
        expect(637, "title background");
        picture(96, 64);           // title background
        // 2 x 12 x 6 = 144 bytes, written twice with the mask, plus 7, is 295. After the 775-byte
        // picture this ends at 1707.
        image(16, 12, 6, true, true); // title sprite
        expect(1707, "picture after the last city");
        // Each 96 x 64 picture is 12 x 64 + 7 = 775 bytes.
        picture(96, 64);
        expect(2482, "game-over picture");
        picture(96, 64);
        expect(3257, "victory picture");
        picture(48, 64);
        expect(3648, "planet");
        picture(48, 64);
        expect(4039, "results picture");
        picture(40, 33);
        box(48, 12, 1);            // introSprite
        box(48, 16, 4);            // introAnimation
        box(16, 8, 12);            // craft body, 3 frames per power mode
        box(8, 4, 1);              // life icon
        box(8, 6, 3);              // shot: flying, then its burst
        box(16, 16, 4);            // craft explosion
        box(24, 16, 1);            // rope shield
        box(8, 16, 3);             // beam
        box(16, 16, 2);            // capture beam
        box(8, 6, 2);              // bullet
        box(8, 24, 3);             // laser
        box(8, 8, 3);              // explosion effect
        box(16, 4, 1);             // HUD
        box(16, 64, 5);            // left city panel
        box(16, 64, 1);            // its frame 1
        box(16, 64, 5);            // right city panel
        box(8, 8, 3);              // capsule, one frame per power
        for (int type = 0; type < 8; type++) {
            // Fighter types 3 and 7 get two frames, the others one.
            box(8, 8, type % 4 == 3 ? 2 : 1); // fighters 0 to 7
        }
    }

    static void cos() {
        for (int degree = 0; degree <= 180; degree++) {
            // 181 values, 0 to 180 degrees, scaled by 256: 60 degrees gives 128 and 180 gives
            // -256.
            write16((int) Math.round(Math.cos(Math.toRadians(degree)) * 256));
        }
    }

    static void mel() {
        for (int i = 0; i < 15; i++) {
            write16(0);
        }
    }

    /**
     * Indices 3, 7, 11, 15 and 19 are left out; the tests treat level 3 as a boss stage.
     */
    static final int[] ORDINARY = {0, 1, 2, 4, 5, 6, 8, 9, 10, 12, 13, 14, 16, 17, 18};
    /**
     * The fixed start of each record in levels.bin. Zeros fill the gap before each one, and a
     * record may not run past the next.
     */
    static final int[] OFFSETS = {0, 488, 1001, 1600, 2216, 2811, 3456, 3991, 4513, 5030, 5630, 6152, 6635,
            7142, 7579};

    /**
     * One level: 8, 10 or 12 fighters by its place in the city, plus a capsule. They enter from
     * both sides through two zones, fly to their formation places and sway there; after the
     * entry the timeline key lets them leave to attack and fire, and pairs the capsule.
     */
    static void level(int index) {
        // The index mod 4 is 0, 1 or 2 here, so 8, 10 or 12 fighters. The capsule takes the slot
        // after them.
        int fighters = 8 + 2 * (index % 4);
        int capsule = fighters;
        write8(index);
        // index / 4 is the city, so the four indices of a city share one value.
        write8(index / 4);
        write8(fighters + 1);
        for (int slot = 0; slot < fighters; slot++) {
            write8(slot % 8);
            // The first half starts off the left edge at x -8, the rest at x 104.
            write16(slot < fighters / 2 ? -8 : 104);
            write16(10);
            write8(slot);
        }
        write8(11);
        write16(48);
        write16(-10);
        write8(capsule);
        // Timeline: sway 6 px from the start; from tick 60 attacks (two out at once, 30 per
        // thousand a tick, firing at 50 per thousand) and the capsule's pairing.
        write8(2);
        int[][] keys = {{0, 0x0001, 6, 0, 256, 0, 0, 0, 0, 0}, {60, 0x1101, 6, 0, 256, 0, 0, 2, 30, 50}};
        for (int[] key : keys) {
            for (int value : key) {
                write16(value);
            }
        }
        write8(fighters + 1);
        for (int slot = 0; slot < fighters; slot++) {
            write8(slot);
            // Rows of five, 10 px apart, shifted 5 px left on odd levels. Slot 7 on level 1 goes
            // to (42, 16).
            write8(27 + 10 * (slot % 5) - (index % 2) * 5);
            write8(6 + 10 * (slot / 5));
        }
        write8(capsule);
        write8(48);
        write8(20);
        // Zones: the first half enters from the left, the second from the right, one column each.
        write8(2);
        for (int zone = 0; zone < 2; zone++) {
            // The fighter count is even, so the two zones take every fighter: zone 0 has slots 0
            // to members - 1, zone 1 the rest.
            int members = fighters / 2;
            write8(zone);
            write16(zone == 0 ? -8 : 104);
            write16(4);
            write8(members);
            write8(2);
            write8(0);
            for (int member = 0; member < members; member++) {
                write8(zone * members + member);
            }
            // The second key comes at tick 1 for zone 0 and tick 21 for zone 1, so the right side
            // enters 20 ticks later.
            int[][] trackKeys = {{0, 0, 0}, {1 + zone * 20, 6, 1}};
            for (int[] key : trackKeys) {
                write16(key[0]);
                write8(key[1]);
                write16(key[2]);
                for (int arg = 0; arg < 5; arg++) {
                    write16(0);
                }
            }
        }
    }

    static void levels() {
        for (int i = 0; i < ORDINARY.length; i++) {
            while (out.size() < OFFSETS[i]) {
                write8(0);
            }
            expect(OFFSETS[i], "level " + ORDINARY[i]);
            level(ORDINARY[i]);
            // The last record has no next offset to check against.
            if (i + 1 < OFFSETS.length && out.size() > OFFSETS[i + 1]) {
                throw new IllegalStateException("level " + ORDINARY[i] + " runs past the next record");
            }
        }
    }

    static void boss() {
        // Each 32 x 32 box is 4 x 32 + 7 = 135 bytes; three of them end at 405.
        box(32, 32, 1);            // stage 1: three bodies
        box(32, 32, 1);
        box(32, 32, 1);
        expect(405, "stage 2");
        box(24, 16, 1);            // boss
        box(8, 8, 1);              // ball
        // Zero padding up to the stage's fixed offset. pad throws if the data already runs past
        // it.
        pad(636);
        box(32, 16, 1);            // stage 3: boss, drawn through an Image
        box(8, 20, 7);             // part: frame 0 falling, 1 to 6 hanging
        pad(1042);
        box(24, 16, 1);            // stage 4: boss
        box(8, 16, 1);             // part for slots 1 and 2
        box(8, 21, 1);             // part for slot 3
        // 1042 + 55 + 23 + 28 = 1148.
        expect(1148, "stage 5");
        box(16, 16, 8);            // stage 5: boss, one frame per sector
        box(8, 16, 4);             // side part
    }

    static void pad(int offset) {
        while (out.size() < offset) {
            write8(0);
        }
        expect(offset, "stage slot");
    }

    interface Writer {
        void write();
    }

    static void file(String folder, String name, Writer writer) throws IOException {
        out = new ByteArrayOutputStream();
        // The whole file is built in memory before it is opened, so a failed expect leaves the old
        // file untouched.
        writer.write();
        try (FileOutputStream file = new FileOutputStream(folder + "/" + name)) {
            out.writeTo(file);
        }
    }

    public static void main(String[] args) throws IOException {
        String folder = args.length > 0 ? args[0] : "src/main/resources/a/res";
        file(folder, "res.bin", MakeResources::res);
        file(folder, "cos.bin", MakeResources::cos);
        file(folder, "mel.bin", MakeResources::mel);
        file(folder, "levels.bin", MakeResources::levels);
        file(folder, "boss.bin", MakeResources::boss);
    }
}
