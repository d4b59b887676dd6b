#!/usr/bin/env python3
"""Makes the game's data in src/main/resources: o.bin, s.bin and flat placeholder PNGs.

Run from the project's root: python3 tools/make_data.py. The build does not run it.
The layouts are the ones GameCanvas (loadStrings, loadTileLayer, loadSpriteLayer,
loadSpriteSheets, loadSounds), Actor.loadLevel and FrameSet.load read.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def png(name, width, height, rgba):
    """A flat single-colour PNG."""
    row = b'\0' + bytes(rgba) * width
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height)) + chunk(b'IEND', b''))
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def utf(text):
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


# Strings, by the index the code reads.
HINTS = [
    '海底世界大冒险',                                      # 0, the page between pages
    '小潜艇出发了！用方向键游动。', '收集宝物，找到钥匙打开闸门。',
    '到达出口就过关了！', '干得好！', '下一片海域更深。', '小心海底的危险。', '准备出发吧！',
    '第二关：珊瑚迷宫。', '躲开巡逻的鱼群。', '第二关完成！', '珊瑚里藏着宝物。', '别忘了时间。',
    '前面是沉船区。', '沉船里有很多金币。', '小心水母。', '水母会忽明忽暗。', '章鱼会追你。',
    '离开它的地盘它就回去了。', '鲨鱼游得很快。', '幽灵能保护你。', '海流会推动你。', '继续前进！',
    '第三关：深海峡谷。', '第三关完成！', '峡谷尽头是出口。', '第四关：火山口。', '第四关完成！',
    '最后一关：海底宫殿。', '宫殿大门紧闭。', '找到所有钥匙。', '你找到了宝藏！', '海底世界恢复了和平。',
]
STRINGS = HINTS + ['', '',
                   '开启声音？', '重新挑战？', '选择关卡',
                   '第一关', '第二关', '第三关', '第四关', '第五关',
                   '确定', '返回', '', '高分榜', '第一名', '第二名', '第三名', '第四名', '第五名', '',
                   '用方向键或2、4、6、8游动，左软键暂停。收集宝物加分，拿到钥匙打开闸门，'
                   '在时间用完之前到达出口。碰到敌人会减少生命。',
                   'tile_a.png', 'tile_b.png']
assert STRINGS[35] == '开启声音？' and STRINGS[53].startswith('用') and len(STRINGS) == 56
TILE_A, TILE_B = 54, 55

# Frame sets, one per type 0 to 37: a two-frame strip in one colour and the same two-entry
# sequence in states 0 to 11. Sizes and colours where the default (16x16, red) does not fit.
COLOURS = {28: (255, 220, 0), 29: (255, 255, 255), 30: (40, 40, 40), 31: (200, 200, 255),
           25: (0, 220, 120), 26: (255, 0, 255), 27: (255, 140, 0), 33: (120, 80, 40)}
SIZES = {29: (28, 8), 25: (12, 12), 6: (24, 24), 33: (16, 32)}
SET_COUNT = 38
STATES = 12


def frame_set(kind):
    w, h = SIZES.get(kind, (16, 16))
    colour = COLOURS.get(kind, (220, 40, 40))
    name = 'set%d.png' % kind
    png(name, 2 * w, h, colour + (255,))
    out = utf(name) + struct.pack('>BBB', w, h, STATES)
    for _ in range(STATES):
        # Two entries: frames 0 and 1, three ticks each (bits 10 to 15 hold the duration).
        out += struct.pack('>Bhh', 2, 3 << 10 | 0, 3 << 10 | 1)
    return out


# A tile's top bits: none, mirrored left-right (0x8000), upside down (0x4000), both.
MIRRORS = (0, -0x8000, 0x4000, -0x4000)


def level_map(cols, rows, walls):
    """Layer A: wall tiles in front (-1 elsewhere); layer B: water everywhere, tiles mirrored in
    turn. Attributes: 0 on walls, 1 on water."""
    cells = [[(c in (0, cols - 1) or r in (0, rows - 1) or (c, r) in walls) for c in range(cols)]
             for r in range(rows)]
    out = b''
    for index, front in ((TILE_A, True), (TILE_B, False)):
        out += struct.pack('>BBBBB', index, cols, rows, 16, 16)
        for r in range(rows):
            for c in range(cols):
                out += struct.pack('>h', MIRRORS[(r + c) % 4] if (cells[r][c] or not front) else -1)
        for r in range(rows):
            for c in range(cols):
                out += struct.pack('>B', 0 if cells[r][c] else 1)
    return out


def actor(kind, x, y, state=0, half=(8, 8), path=(), flags=8):
    hw, hh = half
    return struct.pack('>hBBBBhhhhhh', 16 + 2 * len(path), kind, state, flags, 0, x, y,
                       x - hw, y - hh, x + hw - 1, y + hh - 1) + b''.join(struct.pack('>h', p) for p in path)


def common(start_y):
    return [actor(28, 40, start_y, half=(7, 7)), actor(30, -100, 100, state=1), actor(31, -100, 100)]


# Level 0: 160 x 16 tiles (2560 x 256 px). A wall at column 80 has a gap at rows 7 and 8 that
# the gate closes; the exit lies beyond it.
GATE_COL = 80
LEVEL0_WALLS = {(GATE_COL, r) for r in range(1, 15) if r not in (7, 8)}
LEVEL0 = common(128) + [
    actor(25, 100 + 28 * i, 128, state=s, half=(6, 6)) for i, s in enumerate((0, 1, 2, 4, 5, 6, 7, 8, 9, 10))
] + [
    actor(1, 450, 64, path=(0, 96, 0, -96, 4)),
    actor(5, 550, 200, path=(0, -96, 0, 96, 4)),
    actor(34, 620, 40, path=(64, 0, -64, 0, 4)),
    actor(35, 700, 216, path=(64, 0, -64, 0, 4)),
    actor(36, 780, 40, path=(64, 0, -64, 0, 4)),
    actor(2, 850, 60, path=(64, 0, 0, 64, -64, 0, 0, -64, 4)),
    actor(3, 1000, 200, path=(-96, -96, 96, 96)),
    actor(4, 1100, 60, path=(-96, -96, 96, 96)),
    actor(20, 660, 200),
    actor(21, 760, 160),
    actor(24, 820, 96),
    actor(23, 900, 160),
    actor(6, 960, 100, half=(12, 12)),
    actor(8, 1150, 200),
    actor(9, 1200, 40),
    actor(33, GATE_COL * 16 + 8, 128, half=(8, 16)),
    actor(26, 2400, 128, half=(8, 112)),
    actor(27, 24, 40),
]


def small_level(enemy):
    return common(128) + [actor(25, 120, 128, state=5, half=(6, 6)), enemy,
                          actor(26, 280, 128, half=(8, 112))]


LEVELS = {
    0: (level_map(160, 16, LEVEL0_WALLS), LEVEL0),
    2: (level_map(20, 16, set()), small_level(actor(1, 200, 64, path=(0, 96, 0, -96, 4)))),
    4: (level_map(20, 16, set()), small_level(actor(5, 200, 200, path=(0, -96, 0, 96, 4)))),
    6: (level_map(20, 16, set()), small_level(actor(3, 200, 200, path=(-64, -64, 64, 64)))),
    8: (level_map(20, 16, set()), small_level(actor(1, 200, 64, path=(0, 96, 0, -96, 4)))),
}


def indexed(entries):
    """u16 count, one int per entry (where it ends after the table), then the entries."""
    table, end = b'', 0
    for entry in entries:
        end += len(entry)
        table += struct.pack('>i', end)
    return struct.pack('>H', len(entries)) + table + b''.join(entries)


def midi(notes):
    """A format 0 Standard MIDI file playing the notes as quarter notes."""
    events = b'\x00\xc0\x00'
    for note in notes:
        events += b'\x00\x90' + bytes([note, 96]) + b'\x60\x80' + bytes([note, 0])
    events += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(events)) + events


def main():
    os.makedirs(OUT, exist_ok=True)
    strings = b''.join(utf(s) for s in STRINGS)
    section0 = struct.pack('>H', len(STRINGS)) + struct.pack('>i', 0) * len(STRINGS) + strings
    maps = indexed([LEVELS[i][0] if i in LEVELS else b'' for i in range(9)])
    actors = indexed([struct.pack('>H', len(LEVELS[i][1])) + b''.join(LEVELS[i][1]) if i in LEVELS else b''
                      for i in range(9)])
    sets = struct.pack('>H', SET_COUNT) + b''.join(frame_set(k) for k in range(SET_COUNT))
    # Each offset is where a section ends, counted from the end of this 18-byte header.
    ends, total = [], 0
    for section in (section0, maps, actors, sets):
        total += len(section)
        ends.append(total)
    with open(os.path.join(OUT, 'o.bin'), 'wb') as f:
        f.write(struct.pack('>H4i', 4, *ends) + section0 + maps + actors + sets)

    tracks = [midi(n) for n in ([60, 64, 67, 72], [62, 65, 69], [57, 60, 64], [67, 72, 76], [64, 60, 55])]
    bounds = [0]
    for t in tracks:
        bounds.append(bounds[-1] + len(t))
    with open(os.path.join(OUT, 's.bin'), 'wb') as f:
        f.write(struct.pack('>i', len(bounds)) + struct.pack('>%di' % len(bounds), *bounds) + b''.join(tracks))

    png('tile_a.png', 16, 16, (70, 60, 50, 255))
    png('tile_b.png', 16, 16, (0, 60, 140, 255))
    png('logo.png', 120, 60, (0, 90, 180, 255))
    png('cover_back.png', 217, 208, (0, 70, 150, 255))
    png('cover_front.png', 208, 208, (0, 0, 0, 0))
    png('caidan.png', 55, 108, (250, 250, 250, 255))
    png('interface0.png', 40, 22, (244, 161, 70, 255))
    png('end.png', 133, 22, (250, 250, 250, 255))
    png('shuzi.png', 50, 7, (250, 250, 250, 255))


if __name__ == '__main__':
    main()
