"""Placeholder sprites, fonts and palettes for the packs "/2", "/4", "/5", "/7" and "/8".

Every frame is a plain box of the size the game's code draws it at. The entry layout is the one
documented at the top of src/main/java/Sprite.java; payloads here exclude the pack's tag byte.
"""
import struct

# Fill colours; palette p of a sprite uses FILLS[p], so palette switches show.
FILLS = [0x3060C0, 0xC04040, 0x40A040, 0xC0A030, 0x9040C0]


def palette(fill, solid=False):
    """One palette: index 0 transparent, 1 border (a lighter fill, or the fill if solid), 2 fill."""
    colors = [0x00000000, 0xFF000000 | (fill if solid else fill | 0x808080), 0xFF000000 | fill]
    return struct.pack("<B%dI" % len(colors), len(colors), *colors)


def box(w, h, outline):
    """Palette indices of a w x h box: filled, or a border around a transparent inside."""
    rows = []
    for y in range(h):
        for x in range(w):
            edge = x == 0 or y == 0 or x == w - 1 or y == h - 1
            rows.append(1 if edge else (0 if outline else 2))
    return bytes(rows)


# Where a frame's origin sits inside its box.
ORIGINS = {
    "tl": lambda w, h: (0, 0),            # top-left
    "c": lambda w, h: (w // 2, h // 2),   # centre
    "bc": lambda w, h: (w // 2, h),       # bottom centre
    "bl": lambda w, h: (0, h),            # bottom left
}


def sprite(frames, npal=1, anims=(), values=(), metrics=(0, 0), outline=True, fills=FILLS,
           solid=False):
    """frames: list of (w, h, origin), or (w, h, origin, box_w) for a box narrower than its frame
    (font glyphs; box_w 0 draws nothing). Frames of one box size share a module. A solid sprite's
    border takes the fill colour."""
    modules = []
    index = {}
    frame_bytes = b""
    for f in frames:
        w, h, origin = f[:3]
        bw = f[3] if len(f) > 3 else w
        ox, oy = ORIGINS[origin](w, h)
        frame_bytes += struct.pack("<hhHH", -ox, -oy, w, h)
        if bw == 0:
            frame_bytes += b"\x00"
            continue
        if (bw, h) not in index:
            index[(bw, h)] = len(modules)
            modules.append((bw, h))
        frame_bytes += struct.pack("<BHhh", 1, index[(bw, h)], -ox, -oy)
    out = struct.pack("<B", npal) + b"".join(palette(fills[p], solid) for p in range(npal))
    out += struct.pack("<H", len(modules)) + b"".join(struct.pack("<HH", w, h) for w, h in modules)
    out += struct.pack("<H", len(frames)) + frame_bytes
    out += struct.pack("<H", len(anims))
    for anim in anims:
        out += struct.pack("<B%dH" % len(anim), len(anim), *anim)
    out += struct.pack("<B%dh" % len(values), len(values), *values)
    out += struct.pack("<BB", *metrics)
    # Screen-high backdrops are filled, so they cover what was drawn before them.
    return out + b"".join(box(w, h, outline and h < 200) for w, h in modules)


def uniform(count, w, h, origin, **kw):
    return sprite([(w, h, origin)] * count, **kw)


# Game objects: 16 frames, and 8 animations of frames 0..5 (sprite 15's animation 0 needs 6).
OBJECT_ANIMS = [list(range(6))] * 8


def game_object(npal=1):
    return uniform(16, 16, 24, "bc", npal=npal, anims=OBJECT_ANIMS)


def frame_table(count, default, sizes):
    """count frames of size default, with the entries of sizes {frame: (w, h, origin)} replacing
    theirs."""
    return [sizes.get(i, default) for i in range(count)]


# "/7": UI and game sprites whose frames the code draws at known places (176 x 220 screen).
UI_SPRITES = {
    # title art: 0 logo (y 33), 1 full-screen backdrop (y -1), 4 the box beside the version text
    57: (frame_table(5, (16, 16, "tl"), {0: (176, 60, "tl"), 1: (176, 221, "tl"),
                                          4: (40, 30, "tl")}), 2),
    # menu rows: 0 header, 1 selected row (drawn at rowY - 11), 2 row (rowY - 8), 6 arrow
    58: (frame_table(7, (8, 8, "tl"), {0: (176, 30, "tl"), 1: (130, 22, "tl"), 2: (110, 16, "tl")}), 1),
    # tutorial icons, iconId up to 8
    51: (frame_table(9, (40, 40, "tl"), {}), 1),
    # sprite 60 frames: 1/2 list ends and soft-key arrow, 3-8 bar caps and fills (16 high),
    # 11 full-screen backdrop, 17 upgrade panel, 26 title plate, 45-55 grid pieces (7 high),
    # 105 hint box, 107 ticker band (centred), 108/109 arrows, 110 message box (centred)
    60: (frame_table(111, (12, 12, "tl"), {
        1: (76, 8, "tl"), 2: (8, 8, "c"), 3: (8, 16, "tl"), 4: (8, 16, "tl"), 5: (8, 16, "tl"),
        6: (8, 16, "tl"), 7: (8, 16, "tl"), 8: (8, 16, "tl"), 11: (176, 220, "tl"),
        17: (110, 222, "tl"), 26: (76, 20, "tl"),
        45: (10, 7, "tl"), 46: (10, 7, "tl"), 47: (10, 7, "tl"), 48: (10, 7, "tl"),
        49: (10, 7, "tl"), 50: (10, 7, "tl"), 51: (10, 7, "tl"), 52: (10, 7, "tl"),
        53: (10, 7, "tl"), 54: (10, 7, "tl"), 55: (10, 7, "tl"),
        105: (60, 60, "tl"), 107: (176, 14, "c"), 108: (8, 8, "c"), 109: (8, 8, "c"),
        110: (150, 60, "c")}), 1),
    # HUD: 0 top bar, 1 health bar (48 wide at 27,4), 2 gauge, 3-13 level digits, 14 right
    # corner box (TOP|RIGHT), 15-24 counter digits, 25 slash
    65: (frame_table(26, (4, 7, "tl"), {0: (176, 20, "tl"), 1: (48, 6, "tl"), 2: (24, 20, "tl"),
                                         14: (30, 20, "tl")}), 1),
    # quick-time bar: 0 fill (clipped to 120 x 7), 1 frame around it
    66: ([(120, 7, "tl"), (124, 11, "tl")], 1),
    68: ([(176, 30, "tl")], 1),
    69: ([(120, 40, "tl")], 1),
    # message icons 1, 6 and 10 over the level intro text
    29: (frame_table(11, (40, 40, "tl"), {10: (60, 40, "tl")}), 1),
}
# standalone palette entries of "/7": 21-24 go into sprite 11, 63/64 into sprite 0
PALETTE_ENTRIES = {21: 0, 22: 1, 23: 2, 24: 3, 63: 0, 64: 1}


def pack7():
    entries = {}
    for sid in range(70):
        if sid in PALETTE_ENTRIES:
            entries[sid] = palette(FILLS[PALETTE_ENTRIES[sid]])
        elif sid in UI_SPRITES:
            frames, npal = UI_SPRITES[sid]
            entries[sid] = sprite(frames, npal=npal)
        else:
            # 0 gets 2 palettes and 11 four (both replaced at load); 17, the player, needs 4
            entries[sid] = game_object(npal={0: 2, 11: 4, 17: 4}.get(sid, 1))
    return entries


def pack5():
    """Level backdrops: 0/1/5/18 skylines and 3 a wide panorama, drawn from their bottom centre;
    6/9/16 and 7/8/11/17 the layer sources (frame 0 gives the 104 x 11 pixels read at load, in
    palettes 0-4); 10 and 12 the extra images."""
    entries = {}
    for sid in range(19):
        if sid in (0, 1, 5, 18):
            entries[sid] = sprite([(176, 48, "bc")], outline=False)
        elif sid == 3:
            entries[sid] = sprite([(352, 40, "bc")], outline=False)
        elif sid in (6, 7, 8, 9, 11, 16, 17):
            entries[sid] = sprite([(104, 11, "bl")], npal=5, outline=False)
        else:
            entries[sid] = sprite([(32, 16, "bl")], outline=False)
    return entries


def pack4():
    """Textures: a filled 16 x 16 box each."""
    return {i: sprite([(16, 16, "tl")], outline=False) for i in range(255)}


def pack8():
    """Splash and loading art: 0 the centred splash, 1 the loading picture, 2 the intro logos."""
    return {0: sprite([(120, 60, "tl")]),
            1: sprite([(64, 64, "tl")]),
            2: sprite([(100, 60, "c"), (120, 40, "tl")])}


# Fonts: glyph 0 is the space, 1..94 are '!'..'~', 95 stands for any other code from 128 up.
GLYPHS = 96


def char_map():
    """Glyph index for char codes 0..255; -1 draws nothing."""
    return [c - 32 if 32 <= c < 127 else (95 if c >= 128 else -1) for c in range(256)]


def font(advance, height, spacing):
    glyphs = [(advance - 2, height, "tl", 0)] + [(advance, height, "tl", advance - 1)] * (GLYPHS - 1)
    return sprite(glyphs, npal=5, metrics=(height, spacing), solid=True,
                  fills=[0xFFFFFF, 0xFFD040, 0x80C0FF, 0x60E060, 0xFF6060])


def sprite_packs():
    return {
        # entry 0 of "/2" is the char map, written by the pack builder from char_map()
        "/2": {1: font(7, 11, 3), 2: font(6, 9, 2)},
        "/4": pack4(),
        "/5": pack5(),
        "/7": pack7(),
        "/8": pack8(),
    }
