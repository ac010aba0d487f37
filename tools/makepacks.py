"""Writes the game's data packs into src/main/resources: python3 tools/makepacks.py

A pack is what GameCanvas.openResource/seekChunk/readChunk/readObjectAt read: u16 entry count,
u16 chunk count (1), u16 first entry of the chunk (0), then count + 1 u32 offsets from the start
of the file, one per entry and one for the end. Each entry starts with one type byte that the
reader sets aside. Numbers are little-endian. Art is a blank placeholder.
"""

import math
import os
import struct
import zlib

from spritefmt import sprite_entry, font_entry, glyph_map, tilemap_entry

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def pack(entries):
    head = 6 + 4 * (len(entries) + 1)
    offsets, pos = [], head
    for e in entries:
        offsets.append(pos)
        pos += 1 + len(e)
    offsets.append(pos)
    out = struct.pack('<HHH', len(entries), 1, 0) + b''.join(struct.pack('<I', o) for o in offsets)
    return out + b''.join(b'\0' + e for e in entries)


def typed(value):
    """Encodes a byte/short/int array, or an array of them, as GameCanvas.readTypedValue reads it."""
    kind, items = value
    n = len(items)
    large = 8 if n > 255 else 0
    size = struct.pack('<H', n) if large else bytes([n])
    if kind == 'byte':
        return bytes([0x00 | large]) + size + bytes(b & 0xFF for b in items)
    if kind == 'short':
        return bytes([0x11 | large]) + size + b''.join(struct.pack('<h', v) for v in items)
    if kind == 'int':
        return bytes([0x22 | large]) + size + b''.join(struct.pack('<i', v) for v in items)
    base = {'byte[]': 4, 'short[]': 5, 'int[]': 6}[kind]
    return bytes([0x20 | base | large]) + size + b''.join(typed((kind[:-2], row)) for row in items)


def strings(texts):
    """u32 count, count u32 end offsets, then the UTF-8 bytes (loadStringTable, GameWorld.loadText)."""
    data = [t.encode('utf-8') for t in texts]
    ends, pos = [], 0
    for d in data:
        pos += len(d)
        ends.append(pos)
    return struct.pack('<I', len(data)) + b''.join(struct.pack('<I', e) for e in ends) + b''.join(data)


def png(width, height, rgb):
    """A plain single-colour PNG image."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    row = b'\0' + bytes([(rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff]) * width
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height)) + chunk(b'IEND', b''))


def wav():
    """A short silent 8 kHz 8-bit mono WAV file."""
    samples = b'\x80' * 800
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    body = b'WAVE' + b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(samples)) + samples
    return b'RIFF' + struct.pack('<I', len(body)) + body


def blocks(count, w, h, colors):
    """A sheet of count frames of w x h, centred on the point they are drawn at."""
    return sprite_entry([(w, h, -(w // 2), -(h // 2))] * count, colors)


def records(entities):
    """Level entities: per entity a count byte, then that many shorts (type, id, x, y, parameters)."""
    return b''.join(bytes([len(e)]) + b''.join(struct.pack('<h', v) for v in e) for e in entities)


def level(cols, rows, ground):
    """A level pack: 0 the collision map of 11-pixel cells (tile number - 1, 1 is solid), 1 the
    map animations (none), 2 the entities, 3 the 16-pixel tile layer, 4 its per-cell palettes."""
    width, height = cols * 16, rows * 16
    grid_cols, grid_rows = width // 11, height // 11
    solid = [1 if y * 11 >= ground * 16 else 0 for y in range(grid_rows) for x in range(grid_cols)]
    cells = [1 if y >= ground else None for y in range(rows) for x in range(cols)]
    top = ground * 16
    # The hero, an enemy, an NPC that says dialogue 0, a platform that moves along path category
    # 2, a scene trigger with texts 280 to 281, a checkpoint, weapon 0 with 6 shots and endless
    # refills, the end.
    entities = [(0, 0, 24, top), (1, 1, 200, top), (8, 2, 100, top, 0, 0),
                (8, 4, 150, top - 40, 1, 0, 0, 0, 0, 0, 0, 0, 0, 2), (5, 5, 30, top - 50, 280, 281),
                (3, 6, width - 70, top), (7, 7, width - 100, top, 3, 0, 6, -1), (9, 3, width - 24, top)]
    return [bytes(solid), bytes([0]), records(entities), tilemap_entry(cols, rows, cells), bytes(cols * rows)]


def write(name, entries):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(pack(entries))


def main():
    os.makedirs(OUT, exist_ok=True)
    # /1: the quarter-wave sine table in 8.8 fixed point (64 steps to 90 degrees), then an unused entry.
    sine = [int(round(math.sin(i * math.pi / 128) * 256)) for i in range(65)]
    write('1', [typed(('int', sine)), typed(('byte', []))])
    # /5: the logo sheet, frames 0 to 2.
    write('5', [sprite_entry([(96, 64, -48, -48), (96, 40, -48, -20), (64, 12, -32, 24)], [0xffffff, 0xffcc00])])
    # /2: the glyph map of the text font (entry 0) and the font (entry 1).
    chars = ''.join(chr(c) for c in range(32, 127))
    write('2', [typed(('short', glyph_map(chars))),
                font_entry([3] + [5] * (len(chars) - 1), 7, [0xffffff, 0xffff00, 0x80ff80, 0xff8000])])
    # /3: the 34 sounds, each a short WAV file.
    write('3', [wav() for _ in range(34)])
    # /4: the dialogue tables, entity shapes, hero actions, the weapons' animations (seven a weapon,
    # the sixth its icon; weapon w uses animation w of its sheet) and the level table.
    write('4', [typed(('int[]', [[282, 283]])), typed(('int', [0])), typed(('int[]', [[0]])),
                typed(('int[]', [[16, 16]] * 128)), typed(('int', [0])), typed(('int', [])),
                typed(('int', [w for w in range(8) for _ in range(7)])), typed(('byte', list(range(7))))])
    # /6: the interface sheets: background and bar, icons, markers, menu rows, panels, cursor, results.
    write('6', [sprite_entry([(128, 160), (128, 160)], [0x102040, 0x204010]),
                blocks(16, 8, 8, [0xc0c0c0, 0x808080]),
                blocks(16, 10, 10, [0xff4040, 0xc03030]),
                blocks(16, 96, 14, [0x3060c0, 0x60a0ff, 0x305080, 0x203050]),
                blocks(16, 12, 12, [0x40c040, 0x308030]),
                blocks(16, 8, 8, [0xffffff, 0xffcc00]),
                blocks(16, 24, 24, [0xffcc00, 0xc0c0c0])])
    # /7: the top bar image.
    write('7', [png(128, 20, 0x404040)])
    # /8: the sheets of the level's entities (sets 0 to 11); /9: the palettes that spriteLinks adds.
    write('8', [blocks(16, 12, 16, [0x2060ff - i * 0x101000, 0xffffff]) for i in range(12)])
    write('9', [bytes([1, 0xff, 0xff, 0xff]) for _ in range(4)])
    # /10 to /12: the tile sheets of the chapters; /13 to /19: one level for each of the 7 chapters.
    for name, color in (('10', 0x806040), ('11', 0x408060), ('12', 0x604080)):
        write(name, [sprite_entry([(16, 16)] * 4, [color, color + 0x202020, color + 0x101010])])
    for chapter in range(7):
        write(str(13 + chapter), level(20, 10, 8))
    # /EN: the English texts: the interface strings (entry 0), then one table per chapter; a text
    # is its own number.
    # Texts 154 and 238 take the MIDlet-Version in place of their %s0.
    ui = [str(i) + (' %s0' if i in (154, 238) else '') for i in range(300)]
    write('EN', [strings(ui)] + [strings([str(i) for i in range(40)]) for _ in range(7)])


if __name__ == '__main__':
    main()
