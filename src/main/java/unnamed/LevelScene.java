/*
 * Drives a scripted animation whose current sequence number doubles as its state; each frame it
 * moves to the given position and steps the sequence. States 1 to 48 hold with no transition of
 * their own. States 49 to 84 step until finished and then hand over to a resting state through
 * setState, and four of them also end the car's suspension. Every change of state restarts the
 * sequence with the same number and zeroes the car's distanceTravelled. After the state handling,
 * updateMotion runs on every call.
 */
package unnamed;

import app.anim.AnimData;
import app.anim.AnimPlayer;

public final class LevelScene extends AnimPlayer 
{
    /**
     * Also the sequence number passed to startSequence; it changes only through setState and starts
     * at 0.
     */
    private int state;
    /**
     * Shared with the caller; this class reads controlMode, ends its suspension and resets its
     * distanceTravelled.
     */
    private Car car;
    
    /**
     * The animation data goes to AnimPlayer; the car reference is kept for the state changes made
     * in update.
     */
    public LevelScene(AnimData anim, Car carsRef)
    {
        super(anim);
        car = carsRef;
    }
    
    /**
     * Positions before stepping, so the frame advanced this call is placed at the new x and y. A
     * state with no case, such as one above 84, only moves and runs updateMotion.
     */
    public final void update(int x, int y)
    {
        setPosition(x, y);
         switch(state) {
             // State 0 steps with -1 like the one-shot states below but never tests isFinished, so
             // it never changes state by itself.
             case 0: advance(-1); break;
             // States 1 to 48 all step with 0 and never leave by themselves. The rest targets 2,
             // 5, 8 and so on up to 47 fall in this range, so after a transition the scene stays
             // put until setState is called from outside.
             case 1: advance(0); break;
             case 2: advance(0); break;
             case 3: advance(0); break;
             case 4: advance(0); break;
             case 5: advance(0); break;
             case 6: advance(0); break;
             case 7: advance(0); break;
             case 8: advance(0); break;
             case 9: advance(0); break;
             case 10: advance(0); break;
             case 11: advance(0); break;
             case 12: advance(0); break;
             case 13: advance(0); break;
             case 14: advance(0); break;
             case 15: advance(0); break;
             case 16: advance(0); break;
             case 17: advance(0); break;
             case 18: advance(0); break;
             case 19: advance(0); break;
             case 20: advance(0); break;
             case 21: advance(0); break;
             case 22: advance(0); break;
             case 23: advance(0); break;
             case 24: advance(0); break;
             case 25: advance(0); break;
             case 26: advance(0); break;
             case 27: advance(0); break;
             case 28: advance(0); break;
             case 29: advance(0); break;
             case 30: advance(0); break;
             case 31: advance(0); break;
             case 32: advance(0); break;
             case 33: advance(0); break;
             case 34: advance(0); break;
             case 35: advance(0); break;
             case 36: advance(0); break;
             case 37: advance(0); break;
             case 38: advance(0); break;
             case 39: advance(0); break;
             case 40: advance(0); break;
             case 41: advance(0); break;
             case 42: advance(0); break;
             case 43: advance(0); break;
             case 44: advance(0); break;
             case 45: advance(0); break;
             case 46: advance(0); break;
             case 47: advance(0); break;
             case 48: advance(0); break;
                 
             // States 49 to 63 move to 5 + 3 × (state − 49) when their sequence ends: 49 gives 5,
             // 52 gives 14 and 63 gives 47.
             case 49:
                 advance(-1);
                 if(isFinished()) setState(5);
                 break;
             case 50:
                 advance(-1);
                 if(isFinished()) setState(8);
                 break;
             case 51:
                 advance(-1);
                 if(isFinished()) setState(11);
                 break;
             case 52:
                 advance(-1);
                 if(isFinished()) setState(14);
                 break;
             case 53:
                 advance(-1);
                 if(isFinished()) setState(17);
                 break;
             case 54:
                 advance(-1);
                 if(isFinished()) setState(20);
                 break;
             case 55:
                 advance(-1);
                 if(isFinished()) setState(23);
                 break;
             case 56:
                 advance(-1);
                 if(isFinished()) setState(26);
                 break;
             case 57:
                 advance(-1);
                 if(isFinished()) setState(29);
                 break;
             case 58:
                 advance(-1);
                 if(isFinished()) setState(32);
                 break;
             case 59:
                 advance(-1);
                 if(isFinished()) setState(35);
                 break;
             case 60:
                 advance(-1);
                 if(isFinished()) setState(38);
                 break;
             case 61:
                 advance(-1);
                 if(isFinished()) setState(41);
                 break;
             case 62:
                 advance(-1);
                 if(isFinished()) setState(44);
                 break;
             case 63:
                 advance(-1);
                 if(isFinished()) setState(47);
                 break;
             // 64 goes back to 2, the lowest rest state.
             case 64:
                 advance(-1);
                 if(isFinished()) setState(2);
                 break;
             // States 65 to 68 also end a suspension: each vibrates for 200 when controlMode is 0,
             // ends the suspension, and lands on 2, 14, 26 or 38, which are twelve apart.
             case 65:
                 advance(-1);
                 if(isFinished())
                 {
                     if (car.controlMode == 0)
                        GameCanvas.vibrate(200);
                     // Ending the suspension comes before setState, and setState then zeroes
                     // distanceTravelled, so the car resumes counting from zero.
                     car.setSuspended(false);
                     setState(2);
                 }
                 break;
             case 66:
                 advance(-1);
                 if(isFinished())
                 {
                     if (car.controlMode == 0)
                        GameCanvas.vibrate(200);
                     car.setSuspended(false);
                     setState(14);
                 }
                 break;
             case 67:
                 advance(-1);
                 if(isFinished())
                 {
                     if (car.controlMode == 0)
                        GameCanvas.vibrate(200);
                     car.setSuspended(false);
                     setState(26);
                 }
                 break;
             case 68:
                 advance(-1);
                 if(isFinished())
                 {
                     if (car.controlMode == 0)
                        GameCanvas.vibrate(200);
                     car.setSuspended(false);
                     setState(38);
                 }
                 break;
             // States 69 to 84 run the other way, moving to 47 − 3 × (state − 69): 69 gives 47, 76
             // gives 26 and 84 gives 2.
             case 69:
                 advance(-1);
                 if(isFinished()) setState(47);
                 break;
             case 70:
                 advance(-1);
                 if(isFinished()) setState(44);
                 break;
             case 71:
                 advance(-1);
                 if(isFinished()) setState(41);
                 break;
             case 72:
                 advance(-1);
                 if(isFinished()) setState(38);
                 break;
             case 73:
                 advance(-1);
                 if(isFinished()) setState(35);
                 break;
             case 74:
                 advance(-1);
                 if(isFinished()) setState(32);
                 break;
             case 75:
                 advance(-1);
                 if(isFinished()) setState(29);
                 break;
             case 76:
                 advance(-1);
                 if(isFinished()) setState(26);
                 break;
             case 77:
                 advance(-1);
                 if(isFinished()) setState(23);
                 break;
             case 78:
                 advance(-1);
                 if(isFinished()) setState(20);
                 break;
             case 79:
                 advance(-1);
                 if(isFinished()) setState(17);
                 break;
             case 80:
                 advance(-1);
                 if(isFinished()) setState(14);
                 break;
             case 81:
                 advance(-1);
                 if(isFinished()) setState(11);
                 break;
             case 82:
                 advance(-1);
                 if(isFinished()) setState(8);
                 break;
             case 83:
                 advance(-1);
                 if(isFinished()) setState(5);
                 break;
             case 84:
                 advance(-1);
                 if(isFinished()) setState(2);
                 break;
         }
        // Runs for every state, including those with no case above.
        updateMotion(false, false);
    }
    
    /**
     * Stores newState in state, restarts the sequence of that number, and zeroes the car's
     * distanceTravelled so distance is measured from the start of each state.
     */
    public final void setState(int newState)
    {
        //Set state
        state = newState;
        //Begin animation
        startSequence(newState);
        //Reset distance travelled
        car.distanceTravelled = 0;
    }
}
