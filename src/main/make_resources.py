#!/usr/bin/env python3
"""Writes the game's placeholder resources into src/main/resources: flat-colour PNG art, silent
AMR clips, the race data (/level_data, /map_data) and the car animation (/redcar.anu).
Run from the project root."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'resources')


def png(name, width, colours, tile=None):
    """colours: one (r, g, b), or a list of them laid left to right in tiles `tile` wide."""
    if tile is None:
        colours, tile = [colours], width
    rows = b''.join(b'\0' + b''.join(bytes(colours[x // tile]) for x in range(width)) for _ in range(height_of[name]))
    chunk = lambda kind, data: struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height_of[name], 8, 2, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


height_of = {}
def art(name, width, height, colour, tile=None):
    height_of[name] = height
    png(name, width, colour, tile)


GREY, WHITE, ORANGE, DARK, YELLOW = (90, 90, 90), (230, 230, 230), (240, 140, 20), (40, 40, 60), (240, 220, 40)
for name, w, h, c in [('menufont.png', 441, 36, WHITE), ('helpfont.png', 160, 48, WHITE), ('numbers.png', 132, 9, YELLOW),
                      ('bg_tile.png', 176, 32, DARK), ('bgcar_color.png', 176, 120, (60, 60, 110)), ('bgcar_gray.png', 176, 120, (70, 70, 70)),
                      ('panel.png', 176, 76, ORANGE), ('panel_ct.png', 90, 17, ORANGE), ('panel_ct_f.png', 90, 17, ORANGE),
                      ('panel_lt.png', 77, 128, GREY), ('panel_rt.png', 87, 128, GREY),
                      ('txt_mons.png', 120, 30, (200, 40, 40)), ('txt_carz.png', 120, 30, (40, 160, 40)), ('txt_rally.png', 120, 30, (40, 80, 200)),
                      ('car0_icon.png', 45, 30, (200, 30, 30)), ('car1_icon.png', 45, 30, (30, 60, 200)), ('car2_icon.png', 45, 30, (30, 170, 30)),
                      ('car0.png', 32, 32, (200, 30, 30)), ('car1.png', 32, 32, (30, 60, 200)), ('car2.png', 32, 32, (30, 170, 30)),
                      ('star_0.png', 12, 12, GREY), ('star_1.png', 12, 12, YELLOW), ('lock.png', 16, 16, (150, 150, 150)),
                      ('steering.png', 50, 50, GREY), ('arr0.png', 16, 9, WHITE), ('arr1.png', 16, 9, WHITE),
                      ('arr2.png', 9, 16, WHITE), ('arr3.png', 9, 16, WHITE), ('lap.png', 20, 9, WHITE), ('time.png', 30, 11, WHITE),
                      ('finallap.png', 80, 20, ORANGE)] + [('pos_%d.png' % n, 24, 24, YELLOW) for n in range(1, 5)]:
    art(name, w, h, c)

# Tile thresholds (A walls, B ramps, C slow) per continent, and the tile strips coloured by kind.
THRESHOLDS = [(70, 64, 68), (7, 1, 5), (70, 64, 68)]
for n, (a, b, c) in enumerate(THRESHOLDS):
    kinds = [(110, 110, 110)] * (a + 1)
    for t in range(b, b + 4):
        kinds[t] = YELLOW
    kinds[c] = kinds[c + 1] = (140, 100, 50)
    kinds[a] = (30, 110, 30)
    art('map%d.png' % n, (a + 1) * 32, 32, kinds, 32)

for clip in ['splash', 'start', 'countdown', 'countgo', 'applause']:
    with open(os.path.join(OUT, clip + '.amr'), 'wb') as f:
        f.write(b'#!AMR\n' + b'\x7c' * 50)      # silent (no-data) frames


def race_map(a):
    cells = []
    for row in range(22):
        for col in range(24):
            ring = 4 <= col <= 19 and 4 <= row <= 17 and not (8 <= col <= 15 and 8 <= row <= 13)
            cells.append(0 if ring else a)
    return bytes(cells)


def jump_map(a, b):
    cells = []
    for row in range(10):
        for col in range(80):
            road = 3 <= row <= 6 and 3 <= col <= 76
            cells.append((b + 3 if col == 30 else 0) if road else a)
    return bytes(cells)


def cell(kind, heading, x, y, w, h):
    return struct.pack('>5i', -65536 | kind << 8 | heading, x, y, w, h)


def race_entry(a):
    loop = [(12, 4, 4, 4, 0, 4), (16, 4, 4, 4, 2, 8), (16, 8, 4, 6, 0, 8), (16, 14, 4, 4, 2, 12), (8, 14, 8, 4, 0, 12),
            (4, 14, 4, 4, 2, 0), (4, 8, 4, 6, 0, 0), (4, 4, 4, 4, 2, 4), (8, 4, 4, 4, 0, 4)]
    data = struct.pack('>3i6i', a + 1, 3, 2, 360, 216, 310, 168, 310, 216) + struct.pack('>b2i2b2i', 4, -272, -64, 22, 24, len(loop), 5)
    data += b''.join(cell(k, hd, x * 32, y * 32, w * 32, h * 32) for x, y, w, h, k, hd in loop)
    return data + struct.pack('>b3i', 3, 1, 384, 128)


def jump_entry(a):
    data = struct.pack('>ib2i2b2i', a + 1, 4, -72, -56, 10, 80, 3, 5)
    data += cell(0, 4, 96, 96, 640, 128) + cell(0, 4, 832, 96, 256, 128) + cell(0, 4, 1280, 96, 1184, 128)
    return data + struct.pack('>b3i', 3, 1, 192, 96)


def place(blob, offset, data, limit):
    assert len(blob) <= offset and offset + len(data) <= limit
    return blob + b'\0' * (offset - len(blob)) + data


LEVELS = [(0, 408, 584, 1232), (1232, 1720, 1936, 2744), (2744, 3392, 3648, 4096)]
MAPS = [(0, 3417, 6834, 10251, 16393, 23893), (23893, 30453, 37013, 43573, 48873, 58873), (58873, 65273, 71673, 78073, 82073, 90000)]
level_data = map_data = b''
for n, (a, b, c) in enumerate(THRESHOLDS):
    race, jump, finale, end = LEVELS[n]
    level_data = place(level_data, race, race_entry(a), jump)
    level_data = place(level_data, jump, jump_entry(a), finale)
    level_data = place(level_data, finale, race_entry(a), end)
    offsets = MAPS[n]
    for event in range(5):
        map_data = place(map_data, offsets[event], jump_map(a, b) if event == 3 else race_map(a), offsets[event + 1])
for name, data in [('level_data', level_data), ('map_data', map_data)]:
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)

# Car animation: one 32x32 tile; sequence k holds frames 2k and 2k+1; the ramp jumps (65-68) hold longer.
anu = struct.pack('>h4h', 1, 0, 0, 32, 32) + struct.pack('>b', 85) + b''.join(struct.pack('>2h', 2 * k, 2 * k + 1) for k in range(85))
anu += struct.pack('>2h', 170, 170)
for frame in range(170):
    anu += struct.pack('>b2hb4h', 1, 0, 0, 5 if 65 <= frame // 2 <= 68 else 1, -16, -16, 32, 32) + struct.pack('>hb2h', 0, 0, -16, -16)
with open(os.path.join(OUT, 'redcar.anu'), 'wb') as f:
    f.write(anu + struct.pack('>h', 0))
