# Builds the game's data files: python3 src/data/build.py <outputDir> writes the jar resources
# "0".."9" and "EN" from strings_en.txt, levels.txt and sprites.py beside this script, in the formats
# GameCanvas reads (pack reader and readObject in piece 17, loadStringTable, loadLevel in piece 8).
from itertools import accumulate
import math
import os
import struct
import sys
import zlib

import sprites

HERE = os.path.dirname(os.path.abspath(__file__))


def pack(entries):
    """One-section pack: u16 entry count, u16 section count 1, u16 section start 0, (n+1) u32
    absolute offsets, then each entry as an ignored tag byte followed by its payload."""
    offsets = [6 + 4 * (len(entries) + 1)]
    for e in entries:
        offsets.append(offsets[-1] + 1 + len(e))
    return (struct.pack('<3H', len(entries), 1, 0) + struct.pack('<%dI' % len(offsets), *offsets)
            + b''.join(b'\0' + e for e in entries))


def dense(by_index):
    """Entries 0..max; a missing index becomes an empty entry."""
    return [by_index.get(i, b'') for i in range(max(by_index) + 1)]


def strings():
    table = {}
    for line in open(os.path.join(HERE, 'strings_en.txt'), encoding='utf-8'):
        if line.strip() and not line.startswith('#'):
            sid, text = line.rstrip('\n').split('\t', 1)
            table[int(sid)] = text.replace('\\n', '\n').encode('utf-8')
    # Unused ids get "-": getStringAt returns null for an empty string.
    return [table.get(i, b'-') for i in range(max(table) + 1)]


def numbers(line):
    return [int(v, 0) for v in line.split()]


def levels():
    """Entries 0-8 are the levels, entry 9 the shape sets, as loadLevel parses them."""
    sets, levs = [], []
    for raw in open(os.path.join(HERE, 'levels.txt')):
        line = raw.split('#')[0].strip()
        if not line:
            continue
        word = line.split(' ', 1)[0]
        rest = line[len(word):]
        if word == 'set':
            sets.append([b'', b''])
        elif word == 'tri':
            sets[-1][0] += struct.pack('<2B9h', 0, *numbers(rest))
        elif word == 'palette':
            cols = [int(c, 16) for c in rest.split()]
            sets[-1][1] = struct.pack('<H%dI' % len(cols), len(cols), *cols)
        elif word == 'level':
            levs.append([[], []])
        elif word == 'uses':
            levs[-1][0] = numbers(rest)
        else:
            fields, _, refs = line.partition('|')
            v, refs = numbers(fields), numbers(refs)
            levs[-1][1].append(struct.pack('<Bb7hB', v[0], v[1], *v[2:9], len(v) - 9)
                               + struct.pack('<%dhB%dh' % (len(v) - 9, len(refs)), *(v[9:] + [len(refs)] + refs)))
    out = []
    for used, objs in levs:
        out.append(struct.pack('<H%dh3h' % len(used), len(used), *(used + [len(objs), 0, 0]))
                   + b''.join(objs))
    bodies = [struct.pack('<H', len(s[0]) // 20) + s[0] + s[1] for s in sets]
    out.append(struct.pack('<%dH' % (len(sets) + 1), len(sets), *[len(b) for b in bodies]) + b''.join(bodies))
    return out


def wav(seconds):
    """Silent RIFF PCM, 8000 Hz, 8-bit mono."""
    n = int(8000 * seconds)
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', n) + b'\x80' * n)


def png(w, h, rgb):
    """Plain one-colour RGB PNG."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = (b'\0' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>2I5B', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def main(out):
    os.makedirs(out, exist_ok=True)
    text = strings()
    files = {
        # loadResources: readObject(0) is the quarter cosine table (cosineOf mirrors it as an even
        # wave), 0..64 for a 256-step turn, in 8.8 (int[] of s16); readObject(1) is read and
        # dropped, so it is an empty byte[].
        '0': pack([struct.pack('<BB65h', 0x12, 65, *[round(256 * math.cos(i * math.pi / 128)) for i in range(65)]),
                   b'\0\0']),
        # loadStringTable reads a plain stream: u8 count, then u8 length and the UTF-8 bytes of each.
        '1': bytes([len(text)]) + b''.join(bytes([len(s)]) + s for s in text),
        '3': pack(levels()),
        # Tracks 0-6 are music, 7-17 effects.
        '6': pack([wav(1.0 if i < 7 else 0.2) for i in range(18)]),
        '9': pack([png(8, 8, (255, 255, 255))]),
        # readStringTable: u32 count, count u32 end offsets, UTF-8 bytes.
        'EN': pack([struct.pack('<%dI' % (len(text) + 1), len(text), *accumulate(len(s) for s in text))
                    + b''.join(text)]),
    }
    packs = {path.strip('/'): dict(entries) for path, entries in sprites.sprite_packs().items()}
    # The shared char map, readObject(0) of "/2": short[] with a u16 length and u16 elements.
    cmap = [c & 0xFFFF for c in sprites.char_map()]
    packs.setdefault('2', {})[0] = struct.pack('<BH%dH' % len(cmap), 0x19, len(cmap), *cmap)
    for name, entries in packs.items():
        files[name] = pack(dense(entries))
    for name, data in files.items():
        with open(os.path.join(out, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main(sys.argv[1])
