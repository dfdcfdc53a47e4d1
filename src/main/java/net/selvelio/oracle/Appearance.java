package net.selvelio.oracle;

final class Appearance {
  enum Mode {
    SYSTEM("System"), LIGHT("Light"), DARK("Dark");
    final String label;
    Mode(String label) { this.label = label; }
    static Mode saved(String value) {
      for (Mode mode : values()) if (mode.name().equals(value)) return mode;
      return SYSTEM;
    }
    boolean isDark(boolean systemDark) {
      return this == SYSTEM ? systemDark : this == DARK;
    }
  }

  enum Palette {
    SELVELIO("Selvelio", 0xFFEF6A16, 0xFF102B50, 0xFFB44306, 0xFFFFB17E, 0xFFFFF0E4, 0xFF102B50),
    OCEAN("Ocean", 0xFF087B85, 0xFF13447A, 0xFF087B85, 0xFF6CDBDF, 0xFFE0F3F4, 0xFF103C50),
    FOREST("Forest", 0xFF2A753F, 0xFF83601B, 0xFF2A753F, 0xFF9EDBB0, 0xFFE9F4E9, 0xFF173D2A),
    PLUM("Plum", 0xFF8550B2, 0xFF863F64, 0xFF8550B2, 0xFFD5B3F2, 0xFFF2EAFA, 0xFF392347),
    GRAPHITE("Graphite", 0xFF5D6572, 0xFF966019, 0xFF5D6572, 0xFFE5BD86, 0xFFEDF0F3, 0xFF272E3A),
    BLACK("Black", 0xFF17191C, 0xFFD85108, 0xFFB44306, 0xFFFFB17E, 0xFFF4E9E0, 0xFF17191C);
    final String label;
    final int firstSwatch;
    final int secondSwatch;
    final int action;
    final int darkAccent;
    final int lightTint;
    final int header;
    Palette(String label, int first, int second, int action, int darkAccent, int lightTint, int header) {
      this.label = label;
      firstSwatch = first;
      secondSwatch = second;
      this.action = action;
      this.darkAccent = darkAccent;
      this.lightTint = lightTint;
      this.header = header;
    }
    static Palette saved(String value) {
      for (Palette palette : values()) if (palette.name().equals(value)) return palette;
      return SELVELIO;
    }
  }

  final boolean dark;
  final int background;
  final int surface;
  final int text;
  final int muted;
  final int outline;
  final int accent;
  final int selected;
  final int danger;
  final int dangerFill;

  Appearance(Mode mode, Palette palette, boolean systemDark) {
    dark = mode.isDark(systemDark);
    boolean black = palette == Palette.BLACK;
    background = black ? (dark ? 0xFF090909 : 0xFFF4F4F4)
        : (dark ? 0xFF0C1929 : 0xFFF3EEE7);
    surface = black ? (dark ? 0xFF191919 : 0xFFFFFFFF)
        : (dark ? 0xFF142337 : 0xFFFFFAF4);
    text = black ? (dark ? 0xFFF2F2F2 : 0xFF191919)
        : (dark ? 0xFFE8EEF7 : 0xFF182B43);
    muted = black ? (dark ? 0xFFBCBCBC : 0xFF595959)
        : (dark ? 0xFFB8C7DA : 0xFF526475);
    outline = black ? (dark ? 0xFF686868 : 0xFF929292)
        : (dark ? 0xFF687589 : 0xFF908679);
    accent = dark ? palette.darkAccent : palette.action;
    selected = black ? (dark ? 0xFF272727 : 0xFFF4F4F4)
        : (dark ? 0xFF23364B : palette.lightTint);
    danger = dark ? 0xFFFFB9B3 : 0xFF98322B;
    dangerFill = dark ? 0xFF38252A : 0xFFFFF3F1;
  }
}
