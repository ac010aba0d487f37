"""Writes the game's data packs into src/main/resources: python3 tools/makepacks.py

A pack is what GameCanvas.openResource/seekChunk/readChunk/readObjectAt read: u16 entry count,
u16 chunk count (1), u16 first entry of the chunk (0), then count + 1 u32 offsets from the start
of the file, one per entry and one for the end. Each entry starts with one type byte that the
reader sets aside. Numbers are little-endian. Art is a blank placeholder.
"""

import math
import os
import struct

from spritefmt import sprite_entry, font_entry, glyph_map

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


def write(name, entries):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(pack(entries))


def main():
    os.makedirs(OUT, exist_ok=True)
    # /1: the quarter-wave sine table in 8.8 fixed point (64 steps to 90 degrees), then an unused entry.
    sine = [int(round(math.sin(i * math.pi / 128) * 256)) for i in range(65)]
    write('1', [typed(('int', sine)), typed(('byte', []))])
    # /5: the logo sheet, frames 0 to 2.
    write('5', [sprite_entry([(128, 160, -64, -80), (96, 40, -48, -20), (64, 16, -32, 40)], [0x000000, 0xffffff])])


if __name__ == '__main__':
    main()
