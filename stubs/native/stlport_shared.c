/*
 * Stand-in for the native libstlport_shared.so that can't be had (the C++ runtime the real
 * native scanner driver was linked against). NativeDriver loads it before libDriver.so; the
 * stand-in driver (Driver.c) is plain C and needs nothing from it, so this library is empty.
 */
typedef int stlport_shared_stand_in;
