/*
 * Plays a fixed short tone through the MMAPI Manager and, as a player listener, releases any
 * player that reports end of media; the constructor ignores its argument and keeps no state.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class AlertTone implements PlayerListener{
    

    public AlertTone(SettingsScreen pref) {
    }
       
    public static void playAlertTone() {
        try {
               // playTone takes a MIDI note, a duration in milliseconds and a volume from 0 to
               // 100, so this is note 75 for half a second at volume 90.
               Manager.playTone(75, 500, 90);
                                }catch(Exception ex){
             ex.printStackTrace();
                 }
    }

    public final void playerUpdate(Player plr, String evt, Object evtData) {
        if(evt.equals(PlayerListener.END_OF_MEDIA)) {
            plr.deallocate();
            plr.close();
        }
        
    }
    
}
