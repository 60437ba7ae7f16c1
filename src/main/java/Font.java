/**
 * The type of Kart's backFont and frontFont; the karts call no member of it.
 */
final class Font {
}
