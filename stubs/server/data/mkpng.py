# Writes the two small pictures the stub server serves (a.png, b.png): python3 mkpng.py
import struct, zlib

def chunk(t, d):
    return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))

def png(name, w, h, f):
    rows = b''.join(b'\0' + b''.join(bytes(f(x, y)) for x in range(w)) for y in range(h))
    with open(name, 'wb') as o:
        o.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))

png('a.png', 48, 32, lambda x, y: (40 + 20 * (x // 8), 90 + 30 * (y // 8), 200))
png('b.png', 48, 32, lambda x, y: (230, 120 + 30 * (y // 8), 40 + 20 * (x // 8)))
