/*
 * Enforces one of four demo restrictions and draws a demo notice screen. setInfo reads a
 * dot-separated code: the first field picks the trial type and a later field gives that type's
 * limit. For launch and play counts, setInfo also loads state kept in a record store. isDemoOver
 * then recomputes the expired flag from the current counters or the clock on each call. The store
 * holds one record, an int count followed by a UTF string, written by saveState and read back by
 * loadState.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class DemoInfo
{
    //Public Variables
    public static String activationKey = null;
    public static String purchaseUrl;
    /**
     * Compared with playLimit by isDemoOver for trial type 4; nothing in this class changes it.
     */
    public static int playCount;
    //Private Variables
    private static boolean enabled;
    private static boolean expired = false;
    private static byte reserved = 0;
    private static String demoMessage = "This is a demo version. Please purchase the full version.";
    /**
     * Lines of demoMessage wrapped by setInfo; draw lists these, so it shows an empty
     * list until setInfo has run.
     */
    private static Vector wrappedLines = new Vector();
    
    //Settings
    private static byte trialType = 0;
    
    //1 - Value limit trial
    private static byte trialLimit = 100, currentValue = 1;
    
    //2 - Time limit trial (minutes)
    private static int intervalMinutes = 0, startMinutes = 0, nowMinutes = 0;
    
    //3 - Launch count trial
    private static byte usageCount = 0, maxCount = 0, startCount = 0;
    
    //4 - Play count trial
    private static String storedCode = null;
    private static int playLimit = 0;
    
    //Recordstore
    private static String storeName = null;
    /**
     * Shared by loadState and saveState; each opens it afresh and closes it in its finally block,
     * so it is not left open between calls.
     */
    private static RecordStore store = null;    

    /**
     * Clears the full 176x208 screen to black, centres the title on x 88 (anchor 33 is top plus
     * horizontal centre) and places Exit bottom-left against y 206 (anchor 10).
     */
    public static void draw(Graphics g)
    { 
        g.setClip(0, 0, 176, 208);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);
        TextRenderer.drawLarge(g, "Demo Version", 88, 10, (byte)33);
        GameCanvas.drawTextList(g, wrappedLines, 10, 15, 15, 55, (byte)9, 0);
        TextRenderer.drawSmall(g, "Exit", 2, 206, (byte)10);
    }

    public static void setInfo(String demoCode, String message, String puchaseLink)
    {
        if(message != null)
            demoMessage = message;
        // Wrapped on every call, before the code is inspected, so the message is ready even when
        // the branch below returns early.
        wrappedLines = GameCanvas.wrapText(demoMessage, 156);
        purchaseUrl = puchaseLink;
        
        if(demoCode == null || !demoCode.equals("0.0.0.0.0"))
        {
            // The trial type is the text before the first dot.
            trialType = Byte.parseByte(demoCode.substring(0, demoCode.indexOf('.')));

            //Get first Parameter
            for(byte iterator = 0; iterator < trialType; iterator++)
            {
                // Dropping trialType leading fields leaves that type's own field first: for
                // 3.0.0.5.0 three drops leave 5.0, so the launch limit parsed below is 5. Type 4
                // reads the last field, which has no trailing dot, hence substring(0) there.
                demoCode = demoCode.substring(demoCode.indexOf('.') + 1);
            }
        }
        else
        {
            enabled = false;
            return;
        }
        
        switch(trialType)
        {
            case 1: //Value limit
                byte tempLimit = Byte.parseByte(demoCode.substring(0, demoCode.indexOf('.')));
                trialLimit = tempLimit;
                trialType = 1;
                break;
            case 2: //Time limit
                int tempInterval = Integer.parseInt(demoCode.substring(0, demoCode.indexOf('.')));
                // The window starts at this call and is held only in memory, since saveState
                // writes only the count and the code, so the limit counts from each setInfo
                // call.
                startMinutes = (int)(System.currentTimeMillis() / 60000);
                trialType = 2;
                intervalMinutes = tempInterval;
                break;
            case 3: //Launch count
                byte tempCount = Byte.parseByte(demoCode.substring(0, demoCode.indexOf('.')));
                storeName = "Demo";
                // Order matters: loadState reads the stored count, startCount keeps that
                // pre-increment value for isDemoOver, and the incremented count is saved for the
                // next launch.
                loadState();
                startCount = usageCount;
                maxCount = tempCount;
                trialType = 3;
                usageCount++;
                saveState();
                break;
            case 4: //Play count
                byte tempPlayLimit = Byte.parseByte(demoCode.substring(0));
                //Set variables
                storeName = "Demo";
                loadState();
                // storedCode comes from loadState, either read back or, on an empty store, built
                // from the current time in milliseconds.
                activationKey = storedCode;
                playLimit = tempPlayLimit;
                //Start thread
                TrialThread thread = new TrialThread();
                // setInfo returns right after starting the thread, without waiting for it.
                thread.start();
                break;
            default:
                break;
        }
    }
    
    public static final byte getLevelCount()
    {
        return trialLimit;
    }
    
    public static final void setLevel(byte value)
    {
        currentValue = value;
    }
    
    /**
     * Recomputes the flag on every call for types 1 to 4; for type 0 or any other type it returns
     * the last stored value, false unless set earlier.
     */
    public static final boolean isDemoOver()
    {
        if(trialType > 0)
        {
            switch(trialType)
            {
                case 1:
                    // The limit is inclusive: with trialLimit 100, currentValue 100 still runs and
                    // 101 expires.
                    if(currentValue > trialLimit)
                        expired = true;
                    else
                        expired = false;
                    break;
                case 2:
                    nowMinutes = (int)(System.currentTimeMillis() / 60000);
                    // Whole minutes since setInfo: with intervalMinutes 30 and a start at minute
                    // 1000, it expires from minute 1030 on.
                    if((nowMinutes - startMinutes) >= intervalMinutes)
                        expired = true;
                    else
                        expired = false;
                    break;
                case 3:
                    // startCount is the count before this launch: with maxCount 5, stored counts 0
                    // to 4 run, so five launches play and the sixth is expired.
                    if(startCount >= maxCount)
                        expired = true;
                    else
                        expired = false;
                    break;
                case 4:
                    if(playCount >= playLimit)
                        expired = true;
                    else
                        expired = false;
                    break;
                default:
                    break;
            }
        }            
        return expired;
    }
    
    /**
     * Opens the store, creating it if needed. An empty store gives usageCount 0 and a fresh
     * storedCode; otherwise record 1 is decoded in the order saveState wrote it.
     */
    private static void loadState()
    {
        ByteArrayInputStream tempStream = null;
        DataInputStream tempInput = null;
        try
        {
            //Open recordstore
            try
            {
                store = RecordStore.openRecordStore(storeName, true);
            }
            catch(RecordStoreNotFoundException er)
            {
                return;
            }
            //Get variables
            if(store.getNumRecords() == 0)
            {
                usageCount = 0;
                Calendar c = Calendar.getInstance();
                long butt = c.getTime().getTime();
                storedCode = "" + butt;
            }        
            else //Records exists, read in
            {
                byte[] tempByteArray = store.getRecord(1);
                tempStream = new ByteArrayInputStream(tempByteArray);
                tempInput = new DataInputStream(tempStream);
                // Written with writeInt, narrowed back to a byte here.
                usageCount = (byte)tempInput.readInt();
                storedCode = tempInput.readUTF();
            }  
        } catch (Exception e)
        {
            System.out.println("Error in DemoGame.readRms() = " + e);
        } finally
        {
            try
            {
                // The streams exist only when a record was read, so they are closed only then; the
                // store is closed either way, which the delete in saveState relies on.
                if(store.getNumRecords() != 0) //Records were stored
                {
                    tempStream.close();
                    tempInput.close();
                    //Garbage Collection
                    System.gc();
                }
                //Close Recordstore
                store.closeRecordStore();
            } catch (Exception e)
            {
                System.out.println("Error in closing Rms while reading Trial  " + e);
            }
        }
    }
    
    private static void saveState()
    {
        ByteArrayOutputStream tempBOS = null;
        DataOutputStream tempDOS = null;
        try
        {
            //Delete then save stuff
            RecordStore.deleteRecordStore(storeName);
            store = RecordStore.openRecordStore(storeName, true);
            //Write trial state
            tempBOS = new ByteArrayOutputStream();
            tempDOS = new DataOutputStream(tempBOS);
            // Field order must match loadState's reads: int count, then UTF code.
            tempDOS.writeInt(usageCount);
            tempDOS.writeUTF(storedCode);
            if(store.getNumRecords() > 0)
            {
                store.setRecord(1, tempBOS.toByteArray(), 0, tempBOS.size());
            }
            else
            {
                store.addRecord(tempBOS.toByteArray(), 0, tempBOS.size());
            }            
        } catch (Exception e)
        {
            System.out.println("Error in DemoGame.writeRms() = " + e);
        } finally
        {
            try
            {
                if(store.getNumRecords() != 0) //Records were stored
                {
                    tempBOS.close();
                    tempDOS.close();
                    //Garbage Collection
                    System.gc();
                }
                //Close Recordstore
                store.closeRecordStore();
            } catch (Exception e)
            {
                System.out.println("Error in closing Rms while writing TrialRMS  " + e);
            }
        }
    }
}
