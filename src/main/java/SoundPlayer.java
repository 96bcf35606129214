import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * The pet's sounds, each a short tone: the sound id (column 4 of animtab.bin) picks the note.
 */
public final class SoundPlayer
{
    public static void play(int id){
        try{
            // The note is 60 plus 3 per id: id 0 is middle C and id 4 is note 72. Each tone lasts
            // 120 ms at volume 80.
            Manager.playTone(60 + id * 3, 120, 80);
        }catch(MediaException ex){
            // no sound this time
        }
    }
}
