"""Encoders for the placeholder sprite, font and tile-map pack entries.

Each function returns the entry body that the game reads, without the leading type byte the
pack writer adds. All numbers are little-endian.

sprite_entry(frames, color, anims=None) -> bytes       (read by Sprite.load)
    frames: list of (w, h) or (w, h, x, y). (x, y) is the offset of the frame's top-left corner
            from the point it is drawn at with anchor 0; (w, h) alone means (0, 0).
    color:  0xRRGGBB, or a list of them: one block colour per palette (setPalette picks one;
            an index past the end wraps).
    anims:  None or a list of animations, each a list of frame indices or (frame, ms) pairs
            (ms defaults to 100). With None, animation k is frame k on its own.

font_entry(glyph_widths, height, color) -> bytes        (read by Sprite.load)
    One glyph of width glyph_widths[g] and the given height per entry. Glyph g is drawn for
    the chars the glyph map sends to g; without a map, char c is glyph c - 32.

glyph_map(chars) -> list of ints
    The short[] for Sprite.setGlyphMap: index c holds the glyph of char c, -1 for none. Glyph g
    is chars[g], so font_entry widths must be listed in the same order.

tilemap_entry(cols, rows, cells) -> bytes               (read by Animator.loadSprite[Mode])
    cells: cols * rows tile numbers, row by row; None or 0xff for an empty cell.

Layout of a sprite or font entry:
    u8 P; P * (u8 r, u8 g, u8 b)
    u16 F; F * (u16 w, u16 h, s16 x, s16 y)
    u16 A; A * (u16 n; n * (u16 frame, u16 ms))
Layout of a tile map entry:
    u16 cols, u16 rows, cols * rows * u8 tile
The per-cell palette entry of a layer (chunk 4, may be absent) is plain bytes(cols * rows).
"""

import struct


def sprite_entry(frames, color, anims=None):
    colors = color if isinstance(color, (list, tuple)) else [color]
    if not 1 <= len(colors) <= 255:
        raise ValueError("need 1 to 255 palettes")
    out = bytearray([len(colors)])
    for c in colors:
        out += bytes([(c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF])
    out += struct.pack("<H", len(frames))
    for f in frames:
        w, h = f[0], f[1]
        x, y = (f[2], f[3]) if len(f) > 2 else (0, 0)
        out += struct.pack("<HHhh", w, h, x, y)
    anims = anims or []
    out += struct.pack("<H", len(anims))
    for anim in anims:
        out += struct.pack("<H", len(anim))
        for step in anim:
            frame, ms = (step, 100) if isinstance(step, int) else step
            if not 0 <= frame < len(frames):
                raise ValueError("animation frame %d out of range" % frame)
            out += struct.pack("<HH", frame, ms)
    return bytes(out)


def font_entry(glyph_widths, height, color):
    return sprite_entry([(w, height) for w in glyph_widths], color)


def glyph_map(chars):
    table = [-1] * (max(ord(c) for c in chars) + 1)
    for g, c in enumerate(chars):
        if table[ord(c)] == -1:
            table[ord(c)] = g
    return table


def tilemap_entry(cols, rows, cells):
    if len(cells) != cols * rows:
        raise ValueError("need cols * rows cells")
    return struct.pack("<HH", cols, rows) + bytes(0xFF if t is None else t for t in cells)
