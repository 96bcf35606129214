import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet the host starts: it shows the Screen and runs it while the game is in front. */
public final class PetMIDlet extends MIDlet
{
    private Screen screen;

    protected void startApp(){
        // startApp runs again after every pauseApp. The Screen is built and shown once, but a new
        // loop thread starts each time.
        if(screen == null){
            screen = new Screen(this);
            Display.getDisplay(this).setCurrent(screen);
        }
        screen.start();
    }

    protected void pauseApp(){
        screen.pause();
    }

    protected void destroyApp(boolean unconditional){
        // abortLoad lets a load that is still running give up.
        screen.stop();
    }
}
