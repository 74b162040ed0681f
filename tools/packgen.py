#!/usr/bin/env python3
"""Writes the data files the game reads from the jar root into src/main/resources, and the
MIDlet descriptor GloftBLOK.jad at the project root.

    python3 tools/packgen.py

Packs (all numbers little-endian): u16 entry count, u16 chunk count (1), u16 first entry of the
chunk (0), u32 absolute offset of each entry and of the end, then the entries; each entry is one
ignored byte (0) and its payload. Contents:
  /7   splash logo and loading bar (sprites)        /8   backdrop and menu sprites
  /9   31 game sprites                              /3   char map (object) and five fonts
  /EN  three string tables from tools/text-en.txt   /6   30 silent WAV clips
  /4   two PNG pictures                             /1   two empty objects
  /0   not a pack: one byte, a block count of 0
The art is placeholder: every sprite has 256 invisible frames and 64 animations of 12 frames,
except for a few plain rectangles (backdrops, logo, loading bar, menu cursors), the piece cells
in the seats' colours (/9 entries 7 and 8) and the fonts.
"""
import os
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, "src", "main", "resources")
TEXT = os.path.join(ROOT, "tools", "text-en.txt")


def u8(v):
    return struct.pack("<B", v)


def u16(v):
    return struct.pack("<H", v)


def u32(v):
    return struct.pack("<I", v & 0xFFFFFFFF)


def pack(entries):
    """A single-chunk pack of the given payloads."""
    n = len(entries)
    offset = 10 + 4 * n
    offsets = []
    for e in entries:
        offsets.append(offset)
        offset += 1 + len(e)
    offsets.append(offset)
    head = u16(n) + u16(1) + u16(0) + b"".join(u32(o) for o in offsets)
    return head + b"".join(b"\0" + e for e in entries)


# ---------------------------------------------------------------- sprites (AnimationData.loadPng)

FRAMES = 256              # frames per sprite (aframe and frame-module references are bytes)
ANIMS, AFRAMES, POOL = 64, 12, 64   # every animation has 12 frames; all share one pool
RLE = 0x01000000          # flag: image modules decoded from run-length data with palettes


def anim_block():
    """POOL animation frames (invisible frame 255, duration 1), ANIMS animations all starting
    at frame 0 of the pool."""
    b = u16(POOL) + (u8(255) + u8(1) + b"\0\0\0") * POOL
    return b + u16(ANIMS) + (u8(AFRAMES) + b"\0" + u16(0)) * ANIMS


def sprite(flags, modules, parts, frames, image=b""):
    """modules: encoded module records; parts: (module, dx, dy) frame-modules;
    frames: (part count, first part, width, height)."""
    b = b"\0\0" + u32(flags) + u16(len(modules)) + b"".join(modules)
    b += u16(len(parts)) + b"".join(struct.pack("<Bbbb", m, dx, dy, 0) for m, dx, dy in parts)
    b += u16(len(frames)) + b"".join(u8(n) + b"\0" + u16(first) for n, first, w, h in frames)
    b += b"".join(struct.pack("<4B", 0, 0, min(w, 255), min(h, 255)) for n, first, w, h in frames)
    return b + anim_block() + image


def image_module(w, h):
    return bytes([0, w, h])      # kind 0: image; no atlas position because flag 2 is clear


def rect_module(kind, w, h, rgb):
    return bytes([kind]) + u32(0xFF000000 | rgb) + bytes([w, h])


FILL, LINE = 254, 255     # filled and outlined rectangle modules (drawn with their own colour)

BACK, LOGO, BAR, GREY, MARK = 0x1C2A3A, 0x2E5C8A, 0x4FA3E0, 0xA0A0A0, 0xFFD040

# The few visible frames: (pack, entry) -> {frame: [(kind, w, h, colour, dx, dy)]}.
MARKS = {
    ("7", 0): {0: [(FILL, 160, 60, LOGO, 0, 0)]},                     # sprite 0: splash logo
    ("7", 1): {0: [(FILL, 190, 8, BAR, 0, 0)],                       # sprite 1: loading bar
               1: [(LINE, 189, 7, GREY, 0, 0)]},
    ("8", 0): {0: [(FILL, 127, 220, BACK, 0, 0),                     # sprite 13: backdrop
                   (FILL, 193, 220, BACK, 127, 0)]},
    ("9", 0): {3: [(FILL, 8, 8, MARK, 36, 14)],                      # sprite 31: main-menu,
               4: [(FILL, 8, 8, MARK, 46, 18)],                      #   campaign-row and
               11: [(LINE, 200, 24, MARK, 0, 6)]},                   #   list cursors
    ("9", 1): {2: [(LINE, 20, 20, MARK, 7, 10)],                     # sprite 30: letter and
               12: [(LINE, 160, 22, MARK, 0, 1)],                    #   choice cursors,
               20: [(LINE, 70, 24, MARK, 0, 0)]},                    #   name-entry buttons
    ("9", 5): {0: [(FILL, 136, 220, BACK, -9, -5),                   # sprites 21 and 22: the
                   (FILL, 184, 220, BACK, 127, -5)]},                #   play screens' backdrop
    ("9", 6): {0: [(FILL, 141, 220, BACK, -14, -10),                 #   (board drawn at 9,5
                   (FILL, 179, 220, BACK, 127, -10)]},               #   or at 14,10 in Duo)
}


def placeholder(pack_name, entry):
    marks = MARKS.get((pack_name, entry), {})
    modules, parts = [image_module(0, 0)], [(0, 0, 0)]
    frames = []
    for f in range(FRAMES):
        if f not in marks:
            frames.append((1, 0, 16, 16))
            continue
        first = len(parts)
        w = h = 0
        for kind, mw, mh, rgb, dx, dy in marks[f]:
            parts.append((len(modules), dx, dy))
            modules.append(rect_module(kind, mw, mh, rgb))
            w, h = max(w, dx + mw), max(h, dy + mh)
        frames.append((len(parts) - first, first, w, h))
    return sprite(0, modules, parts, frames)


# ---------------------------------------------------------------- fonts (3x5 pixels, scale 2 or 1)

GLYPHS = {
    "A": ".#. #.# ### #.# #.#", "B": "##. #.# ##. #.# ##.", "C": ".## #.. #.. #.. .##",
    "D": "##. #.# #.# #.# ##.", "E": "### #.. ##. #.. ###", "F": "### #.. ##. #.. #..",
    "G": ".## #.. #.# #.# .##", "H": "#.# #.# ### #.# #.#", "I": "### .#. .#. .#. ###",
    "J": "..# ..# ..# #.# .#.", "K": "#.# #.# ##. #.# #.#", "L": "#.. #.. #.. #.. ###",
    "M": "#...# ##.## #.#.# #...# #...#", "N": "#..# ##.# #.## #..# #..#",
    "O": ".#. #.# #.# #.# .#.", "P": "##. #.# ##. #.. #..", "Q": ".#. #.# #.# ##. .##",
    "R": "##. #.# ##. #.# #.#", "S": ".## #.. .#. ..# ##.", "T": "### .#. .#. .#. .#.",
    "U": "#.# #.# #.# #.# ###", "V": "#.# #.# #.# #.# .#.",
    "W": "#...# #...# #.#.# ##.## #...#", "X": "#.# #.# .#. #.# #.#",
    "Y": "#.# #.# .#. .#. .#.", "Z": "### ..# .#. #.. ###",
    "0": "### #.# #.# #.# ###", "1": ".#. ##. .#. .#. ###", "2": "##. ..# .#. #.. ###",
    "3": "##. ..# .#. ..# ##.", "4": "#.# #.# ### ..# ..#", "5": "### #.. ##. ..# ##.",
    "6": ".## #.. ### #.# ###", "7": "### ..# .#. .#. .#.", "8": "### #.# ### #.# ###",
    "9": "### #.# ### ..# ##.",
    ".": ". . . . #", ",": ". . . # #", ":": ". # . # .", ";": ". # . # #", "!": "# # # . #",
    "?": "##. ..# .#. ... .#.", "-": "... ... ### ... ...", "+": "... .#. ### .#. ...",
    "/": "..# ..# .#. #.. #..", "%": "#.# ..# .#. #.. #.#", "'": "# # . . .",
    "(": ".# #. #. #. .#", ")": "#. .# .# .# #.", "_": "... ... ... ... ###",
    "*": "... #.# .#. #.# ...", "#": "#.# ### #.# ### #.#", "&": ".#. #.# .#. #.# .##",
    "=": "... ### ... ### ...", "<": "..# .#. #.. .#. ..#", ">": "#.. .#. ..# .#. #..",
    "\"": "#.# #.# ... ... ...", " ": ".. .. .. .. ..",
}
BOX = "### #.# #.# #.# ###"  # any other character
SPACING = 1
# Sprite 8 draws 8-pixel capitals in a 9-pixel line: the help pages put its subtitle at y 74 over
# the text at y 83. Sprite 10 adds 3 pixels above and below its 10-pixel capitals, so the
# wrapped lines it draws with line spacing -5 ("Who starts?", the game-start banner) step 13
# pixels, as its other lines do.
SMALL = (1, 2, 2, 2, 1)
FONT_COLOURS = [0xFFFFFF, 0xFFE040, 0xC8C8C8, 0x80E0FF]   # palettes 0..3


def rgb1555(rgb):
    r, g, b = rgb >> 16, (rgb >> 8) & 255, rgb & 255
    return 0x8000 | (r >> 3) << 10 | (g >> 3) << 5 | (b >> 3)


def font(scale=2, heights=None, metrics=None):
    """scale 2 gives 10-pixel capitals; scale 1 (the small font, sprite 9) gives 5-pixel ones,
    which fit the 8-pixel rows of drawSpacedText and the 50-pixel soft-key notes.
    heights: the pixel height of each of the five glyph rows (default scale each);
    metrics: (ascent, descent, line spacing), default (glyph height, scale, SPACING). The line
    height is ascent + descent; a row of text steps line height + line spacing."""
    SCALE = scale
    heights = heights or (scale,) * 5
    sizes = sorted(set(heights))
    ASCENT, DESCENT, LINE = metrics or (sum(heights), scale, SPACING)
    # module 0 is invisible; module 1 + 5 * i + k - 1 is a run of k pixels, sizes[i] high
    modules = [image_module(0, 0)] + [image_module(k * SCALE, h) for h in sizes
                                      for k in range(1, 6)]
    parts = [(0, 4 * SCALE, -ASCENT), (0, 0, DESCENT), (0, 0, DESCENT + LINE)]
    frames = [(3, 0, 4 * SCALE, ASCENT)]          # frame 0 holds the font metrics
    shared = {}
    for c in range(1, FRAMES):
        rows = GLYPHS.get(chr(c).upper(), BOX).split()
        advance = (len(rows[0]) + 1) * SCALE
        key = tuple(rows)
        if key not in shared:                     # equal glyphs share their parts
            first = len(parts)
            parts.append((0, advance, 0))         # the first part's dx is the advance
            for y, row in enumerate(rows):
                x = 0
                while x < len(row):
                    if row[x] != "#":
                        x += 1
                        continue
                    n = 1
                    while x + n < len(row) and row[x + n] == "#":
                        n += 1
                    parts.append((5 * sizes.index(heights[y]) + n, x * SCALE, -sum(heights[y:])))
                    x += n
            shared[key] = (len(parts) - first, first)
        n, first = shared[key]
        frames.append((n, first, advance, ASCENT))
    # image data: 4 palettes of one ARGB1555 colour, then one run-length block per module,
    # each byte writing (byte + 1) pixels of colour 0
    image = u16(0x5515) + u8(len(FONT_COLOURS)) + u8(1)
    image += b"".join(u16(rgb1555(c)) for c in FONT_COLOURS) + u16(0x64F0)
    image += u16(0) + b"".join(u16(1) + u8(k * SCALE * h - 1) for h in sizes for k in range(1, 6))
    return sprite(RLE, modules, parts, frames, image)


SEAT_COLOURS = [0x3070E0, 0xF0D020, 0xE03030, 0x30B040, 0xA040C0, 0xF08020]  # seats 0..5


def cells(size, colours):
    """Piece cells (sprite 23, 10-pixel pitch; sprite 24, 14-pixel pitch in Duo): frames 0 and 5
    draw one size x size square in the colour of the page (the seat) the caller sets; every
    other frame draws nothing."""
    modules = [image_module(0, 0), image_module(size, size)]
    parts = [(0, 0, 0), (1, 0, 0)]
    frames = [(1, 1, size, size) if f in (0, 5) else (1, 0, 16, 16) for f in range(FRAMES)]
    image = u16(0x5515) + u8(len(colours)) + u8(1)
    image += b"".join(u16(rgb1555(c)) for c in colours) + u16(0x64F0)
    image += u16(0) + u16(1) + u8(size * size - 1)
    return sprite(RLE, modules, parts, frames, image)


def charmap():
    """Object tree short[]: modulus 256, 256 buckets, bucket c holds (c, glyph frame c)."""
    values = [256, 256] + [v for c in range(256) for v in (c, c)]
    return u8(0x19) + u16(len(values)) + b"".join(struct.pack("<h", v) for v in values)


# ---------------------------------------------------------------- text (/EN)

def read_text():
    tables, current = {}, None
    with open(TEXT, encoding="utf-8") as f:
        for number, line in enumerate(f, 1):
            line = line.rstrip("\n")
            if not line.strip() or line.startswith("#"):
                continue
            if line.startswith("@table"):
                _, t, size = line.split()
                current = tables.setdefault(int(t), {"size": int(size), "text": {}})
                continue
            key, _, text = line.partition(" ")
            i = int(key)
            text = text.replace("\\n", "\n")
            if i >= current["size"] or i in current["text"] or not text.strip():
                raise SystemExit("%s:%d: bad or repeated id %d" % (TEXT, number, i))
            for ch in text.upper():
                if ch != "\n" and ch not in GLYPHS:
                    raise SystemExit("%s:%d: no glyph for %r" % (TEXT, number, ch))
            current["text"][i] = text
    if "%s0" not in tables[0]["text"][124]:
        raise SystemExit("table 0, id 124 must hold %s0")
    return [tables[t] for t in sorted(tables)]


def string_table(table):
    data = [table["text"].get(i, "-").encode("utf-8") for i in range(table["size"])]
    ends, end = [], 0
    for d in data:
        end += len(d)
        ends.append(end)
    return u32(len(data)) + b"".join(u32(e) for e in ends) + b"".join(data)


# ---------------------------------------------------------------- sounds and pictures

def wav(samples=400):
    """8 kHz mono 8-bit PCM silence."""
    fmt = u16(1) + u16(1) + u32(8000) + u32(8000) + u16(1) + u16(8)
    data = b"\x80" * samples
    return (b"RIFF" + u32(36 + len(data)) + b"WAVE" + b"fmt " + u32(16) + fmt
            + b"data" + u32(len(data)) + data)


def png(w, h, rgb):
    def chunk(kind, data):
        return u32be(len(data)) + kind + data + u32be(zlib.crc32(kind + data))
    raw = (b"\0" + bytes([rgb >> 16, (rgb >> 8) & 255, rgb & 255]) * w) * h
    ihdr = struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", ihdr) + chunk(b"IDAT", zlib.compress(raw, 9))
            + chunk(b"IEND", b""))


def u32be(v):
    return struct.pack(">I", v & 0xFFFFFFFF)


JAD = """MIDlet-Name: Blocks
MIDlet-Vendor: Blocks Team
MIDlet-Version: 1.0.0
MIDlet-1: Blocks, , GloftBLOK
MicroEdition-Profile: MIDP-2.0
MicroEdition-Configuration: CLDC-1.1
HAS-SOUND-QUESTION: 1
"""


def main():
    files = {
        "1": pack([b"\0\0", b"\0\0"]),
        "7": pack([placeholder("7", i) for i in range(2)]),
        "8": pack([placeholder("8", i) for i in range(4)]),
        "9": pack([placeholder("9", i) for i in range(7)] + [cells(9, SEAT_COLOURS[:4]),
                  cells(13, SEAT_COLOURS[4:])] + [placeholder("9", i) for i in range(9, 31)]),
        "3": pack([charmap()] + [font()] * 2 + [font(2, SMALL, (8, 1, SPACING)), font(1),
                                                 font(2, None, (13, 5, -5))]),
        "EN": pack([string_table(t) for t in read_text()]),
        "6": pack([wav()] * 30),
        "4": pack([png(320, 220, BACK), png(16, 16, MARK)]),
        "0": b"\0",
    }
    os.makedirs(OUT, exist_ok=True)
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
        print("%-3s %7d bytes" % (name, len(data)))
    with open(os.path.join(ROOT, "GloftBLOK.jad"), "w") as f:
        f.write(JAD)


if __name__ == "__main__":
    main()
