package rSet;

/* CaesarCipher shifts the letters and digits of the registration key that validKey stores; everything else stays as it is */
public class CaesarCipher {

    private static final int SHIFT = 3;

    public String encrypt(String text) {
        return shift(text, SHIFT);
    }

    public String decrypt(String text) {
        return shift(text, -SHIFT);
    }

    private String shift(String text, int by) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c >= 'A' && c <= 'Z') {
                // floorMod keeps a negative shift in range: decrypting 'A' gives floorMod(-3, 26)
                // = 23, which is 'X'.
                c = (char) ('A' + Math.floorMod(c - 'A' + by, 26));
            } else if (c >= 'a' && c <= 'z') {
                c = (char) ('a' + Math.floorMod(c - 'a' + by, 26));
            } else if (c >= '0' && c <= '9') {
                // Digits wrap within ten, so '8' shifted by 3 becomes '1'.
                c = (char) ('0' + Math.floorMod(c - '0' + by, 10));
            }
            out.append(c);
        }
        return out.toString();
    }
}
