#ifndef MINIMATH_H
#define MINIMATH_H

inline long mm_gcd(long a, long b) { while (b != 0) { long t = a % b; a = b; b = t; } return a < 0 ? -a : a; }
inline long mm_lcm(long a, long b) { return a / mm_gcd(a, b) * b; }
inline long mm_ipow(long base, unsigned exp) { long r = 1; while (exp--) r *= base; return r; }

#endif
