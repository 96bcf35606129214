import java.io.DataInputStream;

/**
 * Fixed-point helpers for PetGame. Angles run 256 steps a turn; sines and cosines are 16.16
 * (65536 = 1.0).
 */
public final class MathUtil
{
    /**
     * Only the low 8 bits of the angle count, so any int wraps onto 0..255: -1 acts as 255 and 256
     * as 0. Example: sin(64) = 65536 (1.0), sin(192) = -65536.
     */
    public static int sin(int angle){
        return (int)(Math.sin((angle & 0xff) * Math.PI / 128) * 65536);
    }

    public static int cos(int angle){
        // A quarter turn is 64 steps, so cos(a) is sin(a + 64), and the wrap in sin covers any
        // overflow past 255.
        return sin(angle + 64);
    }

    public static int abs(int value){
        return value < 0 ? -value : value;
    }

    /**
     * The angle a whose (cos(a), sin(a)) points most nearly the way of (x, y). CLDC has no atan2,
     * so all 256 steps are tried.
     */
    public static int angle(int x, int y){
        int best = 0;
        // Starting below every possible dot product makes angle 0 win the first step. For (0, 0)
        // every dot is 0, so the result is 0.
        long bestDot = Long.MIN_VALUE;
        for(int a = 0; a < 256; a++){
            long dot = (long)x * cos(a) + (long)y * sin(a);
            if(dot > bestDot){
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    /** degrees in the 256-step angle units */
    public static int fixed(int degrees){
        // Integer division truncates: fixed(100) = 25600 / 360 = 71.
        return degrees * 256 / 360;
    }

    /**
     * The first length bytes of a resource, found the way loadModel finds /testdog.bin, or null
     * when they can't be read.
     */
    public static byte[] loadBytes(String name, int length){
        try{
            // A missing resource, or one shorter than length, ends in the catch and gives null.
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(name));
            byte[] data = new byte[length];
            in.readFully(data);
            in.close();
            return data;
        }catch(Exception ex){
            return null;
        }
    }
}
