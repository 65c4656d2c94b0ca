/*
 * Holds one bulb record (an integer key, two id strings, a title and a packed 64-bit value) and
 * writes it to and reads it from a Parcel. The mask and shift constants describe two overlapping
 * layouts of the packed value. In one, the blue, green, red and brightness bytes fill bits 0–31, a
 * FLAGS1 byte sits at bits 32–39 and a FLAGS byte at bits 40–47. In the other, six date/time bytes
 * fill bits 0–47. convertToCmd and convertCmdTo move those six bytes between the long and an
 * 8-byte frame bracketed by 's' and 'e', and Dec2BCD and BCD2Dec convert between decimal and
 * packed two-digit BCD.
 */
package com.cynero.inlit;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Arrays;

public class Bulb implements Parcelable{
    public static final String DATA_TAG_SWID         = "swid";
    public static final String DATA_TAG_HWID         = "hwid";
    public static final String DATA_TAG_PARCEL       = "PARCEL";
    public static final String DATA_TAG_TITLE        = "title";
    public static final String DATA_TAG_DATA         = "data";
    public static final String DATA_TAG_BRIGHT       = "BRIGHT";
    public static final String DATA_TAG_DATA_COLOUR  = "COLOUR";
    public static final String DATA_TAG_DATA_ALARM   = "ALARM";
    public static final String DATA_TAG_SND          = "SECOND";
    public static final String DATA_TAG_MIN          = "MINUTE";
    public static final String DATA_TAG_HUR          = "HOUR";

    /**
     * Widths in bits; each SHIFT below is the previous shift plus the previous width, so the
     * fields are packed back to back.
     */
    private static final int  SIZE_FLAGS_CLR        = 1;
    private static final int  SIZE_FLAGS_CHNL       = 1;
    private static final int  SIZE_FLAGS_TIMER      = 1;
    private static final int  SIZE_FLAGS_SAVE       = 1;
    private static final int  SIZE_FLAGS_WIFI       = 1;
    private static final int  SIZE_FLAGS_RPT        = 1;
    private static final int  SIZE_FLAGS_SMT        = 1;
    private static final int  SIZE_FLAGS_POWER      = 1;
    /**
     * 1 + 6 + 1 for the mode, reserved and save bits.
     */
    private static final int  SIZE_FLAGS1           = 8;
    private static final int  SIZE_FLAGS1_SAVE      = 1;
    private static final int  SIZE_FLAGS1_RSV0      = 6;
    private static final int  SIZE_FLAGS1_MODE      = 1;

    private static final int  SIZE_YEAR             = 8;
    private static final int  SIZE_MONTH            = 8;
    private static final int  SIZE_DAY              = 8;
    private static final int  SIZE_HUR              = 8;
    private static final int  SIZE_MIN              = 8;
    private static final int  SIZE_WRGB             = 32;
    private static final int  SIZE_WRGB_CHNL        = 8;
    private static final int  SIZE_WRGB_BLUE        = 8;
    private static final int  SIZE_WRGB_GREEN       = 8;
    private static final int  SIZE_WRGB_RED         = 8;
    private static final int  SIZE_WRGB_BRIWHI      = 8;

    /* Date/time layout */
    public static final int   SHIFT_YEAR             = 0;
    /**
     * Each mask is width ones moved up by its shift; e.g. MASK_MONTH = 0xFF << 8 = 0xFF00.
     */
    public static final long  MASK_YEAR              = ((1L << SIZE_YEAR          ) - 1) << SHIFT_YEAR            ;
    private static final long  MASK_YEAR_CHNL        = ((1L << SIZE_WRGB_CHNL     ) - 1);
    public static final int   SHIFT_MONTH            = SIZE_YEAR;
    public static final long  MASK_MONTH             = ((1L << SIZE_MONTH         ) - 1) << SHIFT_MONTH           ;
    private static final long  MASK_MONTH_CHNL       = ((1L << SIZE_WRGB_CHNL     ) - 1);
    public static final int   SHIFT_DAY              = (SHIFT_MONTH  + SIZE_MONTH  );
    public static final long  MASK_DAY               = ((1L << SIZE_DAY           ) - 1) << SHIFT_DAY             ;
    private static final long  MASK_DAY_CHNL         = ((1L << SIZE_WRGB_CHNL     ) - 1);
    public static final int   SHIFT_HUR              = (SHIFT_DAY    + SIZE_DAY    );
    public static final long  MASK_HUR               = ((1L << SIZE_HUR           ) - 1) << SHIFT_HUR             ;
    private static final long  MASK_HUR_CHNL         = ((1L << SIZE_WRGB_CHNL     ) - 1);
    public static final int   SHIFT_MIN              = (SHIFT_HUR    + SIZE_HUR    );
    public static final long  MASK_MIN               = ((1L << SIZE_MIN           ) - 1) << SHIFT_MIN             ;
    private static final long  MASK_MIN_CHNL         = ((1L << SIZE_WRGB_CHNL     ) - 1);
    public static final int   SHIFT_SND              = (SHIFT_MIN    + SIZE_MIN    );
    private static final long  MASK_SND_CHNL         = ((1L << SIZE_WRGB_CHNL     ) - 1);
    /**
     * Seconds occupy bits 40–47.
     */
    public static final long  MASK_SND               = MASK_SND_CHNL << SHIFT_SND                                   ;
    /**
     * Bits 0–47, the same bits as MASK_CLR_DATA, because the date/time and colour layouts overlap.
     */
    public static final long  MASK_TIMER_DATA        = (MASK_YEAR | MASK_MONTH | MASK_DAY | MASK_HUR | MASK_MIN | MASK_SND);

    /* Colour layout */
    public static final int   SHIFT_WRGB             = 0;
    /**
     * Bits 0–31: blue in the lowest byte, then green and red, with brightness in the top byte.
     */
    public static final long  MASK_WRGB              = ((1L << SIZE_WRGB          ) - 1) << SHIFT_WRGB            ;
    private static final long  MASK_WRGB_CHNL        = ((1L << SIZE_WRGB_CHNL     ) - 1) << SHIFT_WRGB            ;
    public static final int   SHIFT_WRGB_BLUE        = SHIFT_WRGB;
    public static final long  MASK_WRGB_BLUE         = ((1L << SIZE_WRGB_BLUE     ) - 1) << SHIFT_WRGB_BLUE       ;
    public static final int   SHIFT_WRGB_GREEN       = (SHIFT_WRGB_BLUE  + SIZE_WRGB_BLUE);
    public static final long  MASK_WRGB_GREEN        = ((1L << SIZE_WRGB_GREEN    ) - 1) << SHIFT_WRGB_GREEN      ;
    public static final int   SHIFT_WRGB_RED         = (SHIFT_WRGB_GREEN + SIZE_WRGB_GREEN);
    public static final long  MASK_WRGB_RED          = ((1L << SIZE_WRGB_RED      ) - 1) << SHIFT_WRGB_RED        ;
    public static final int   SHIFT_WRGB_BRIWHI      = (SHIFT_WRGB_RED   + SIZE_WRGB_RED);
    public static final long  MASK_WRGB_BRIWHI       = ((1L << SIZE_WRGB_BRIWHI   ) - 1) << SHIFT_WRGB_BRIWHI     ;

    /**
     * FLAGS1 is the byte at bits 32–39: mode at bit 32, reserved bits 33–38, save at bit 39.
     */
    public static final int   SHIFT_FLAGS1           = (SHIFT_WRGB   + SIZE_WRGB   );
    public static final long  MASK_FLAGS1            = ((1L << SIZE_FLAGS1        ) - 1) << SHIFT_FLAGS1          ;
    private static final long  MASK_FLAGS1_CHNL      = ((1L << SIZE_FLAGS_CHNL    ) - 1);
    public static final int  SHIFT_FLAGS1_MODE       = SHIFT_FLAGS1;
    public static final long  MASK_FLAGS1_MODE       = ((1L << SIZE_FLAGS1_MODE    ) - 1) << SHIFT_FLAGS1_MODE    ;
    public static final int  SHIFT_FLAGS1_RSV0       = (SHIFT_FLAGS1_MODE + SIZE_FLAGS1_MODE);
    public static final long  MASK_FLAGS1_RSV0       = ((1L << SIZE_FLAGS1_RSV0    ) - 1) << SHIFT_FLAGS1_RSV0    ;
    public static final int  SHIFT_FLAGS1_SAVE       = (SHIFT_FLAGS1_RSV0 + SIZE_FLAGS1_RSV0);
    public static final long  MASK_FLAGS1_SAVE       = ((1L << SIZE_FLAGS1_SAVE    ) - 1) << SHIFT_FLAGS1_SAVE    ;

    /**
     * FLAGS is the byte at bits 40–47: POWER 40, SMT 41, RPT 42, WIFI 43, CLR 44, TIMER 45, SAVE
     * 46, DIR 47.
     */
    public static final int   SHIFT_FLAGS           = (SHIFT_FLAGS1 + SIZE_FLAGS1 );
    private static final long  MASK_FLAGS_CHNL       = ((1L << SIZE_FLAGS_CHNL    ) - 1);
    public static final int  SHIFT_FLAGS_POWER      = SHIFT_FLAGS;
    public static final long  MASK_FLAGS_POWER      = ((1L << SIZE_FLAGS_POWER   ) - 1) << SHIFT_FLAGS_POWER     ;
    public static final int  SHIFT_FLAGS_SMT        = (SHIFT_FLAGS_POWER + SIZE_FLAGS_POWER);
    public static final long  MASK_FLAGS_SMT        = ((1L << SIZE_FLAGS_SMT     ) - 1) << SHIFT_FLAGS_SMT       ;
    public static final int  SHIFT_FLAGS_RPT        = (SHIFT_FLAGS_SMT   + SIZE_FLAGS_SMT);
    public static final long  MASK_FLAGS_RPT        = ((1L << SIZE_FLAGS_RPT     ) - 1) << SHIFT_FLAGS_RPT       ;
    public static final int  SHIFT_FLAGS_WIFI       = (SHIFT_FLAGS_RPT   + SIZE_FLAGS_RPT);
    public static final long  MASK_FLAGS_WIFI       = ((1L << SIZE_FLAGS_WIFI    ) - 1) << SHIFT_FLAGS_WIFI      ;
    public static final int  SHIFT_FLAGS_CLR        = (SHIFT_FLAGS_WIFI  + SIZE_FLAGS_WIFI);
    public static final long  MASK_FLAGS_CLR        = ((1L << SIZE_FLAGS_CLR     ) - 1) << SHIFT_FLAGS_CLR       ;
    public static final int  SHIFT_FLAGS_TIMER      = (SHIFT_FLAGS_CLR   + SIZE_FLAGS_CLR);
    public static final long  MASK_FLAGS_TIMER      = ((1L << SIZE_FLAGS_TIMER   ) - 1) << SHIFT_FLAGS_TIMER     ;
    public static final int  SHIFT_FLAGS_SAVE       = (SHIFT_FLAGS_TIMER + SIZE_FLAGS_TIMER);
    public static final long  MASK_FLAGS_SAVE       = ((1L << SIZE_FLAGS_SAVE    ) - 1) << SHIFT_FLAGS_SAVE      ;
    public static final int  SHIFT_FLAGS_DIR        = (SHIFT_FLAGS_SAVE  + SIZE_FLAGS_SAVE);
    public static final long  MASK_FLAGS_DIR        = 1L << SHIFT_FLAGS_DIR                                       ;
    public static final long  MASK_FLAGS            = (MASK_FLAGS_POWER | MASK_FLAGS_SMT | MASK_FLAGS_RPT | MASK_FLAGS_WIFI | MASK_FLAGS_CLR | MASK_FLAGS_TIMER | MASK_FLAGS_SAVE | MASK_FLAGS_DIR);

    /**
     * All 48 bits that convertToCmd sends.
     */
    public static final long  MASK_CLR_DATA          = (MASK_WRGB | MASK_FLAGS1 | MASK_FLAGS);

    public int     mPKID = 0;
    public String  mHWID = "";
    public String  mSWID = "";
    public String  mTitle = "";
    /**
     * The packed value read by getBright, getColor and getFlagsPower.
     */
    public long    mData = 0L;

    /**
     * Retypes a Parcelable[] into a Bulb[]. Null stays null and the elements themselves are
     * shared, not cloned. Arrays.copyOf throws ArrayStoreException if any element is not a Bulb.
     */
    public static final Bulb[] copyOf(Parcelable[] pArray) {
        Bulb[] copy = null;
        if (pArray != null)
            copy = Arrays.copyOf(pArray, pArray.length, Bulb[].class);
        return copy;
    }

    public Bulb(int pkid, String hwid, String swid, String title, long data) {
        mPKID = pkid;
        mHWID = hwid;
        mSWID = swid;
        mTitle = title;
        mData = data;
    }

    /**
     * Reads the top WRGB byte (0–255). With flags == 0 it becomes a truncated percent: 128 →
     * 128/255*100 = 50.2 → 50. Any other flags value returns the raw byte.
     */
    public int getBright(int flags) {
        int iBright = (int)((mData & MASK_WRGB_BRIWHI) >> SHIFT_WRGB_BRIWHI);
        if (flags == 0) {
            iBright = (int)((((float)iBright / 255) * 100));
        }
        return iBright;
    }

    /**
     * Returns bits 0–31 unshifted, so the brightness byte comes along with red, green and blue.
     */
    public long getColor() {
        return (mData & MASK_WRGB);
    }

    /**
     * True when bit 40 is set.
     */
    public boolean getFlagsPower() {
        return ((mData & MASK_FLAGS_POWER) == MASK_FLAGS_POWER);
    }

    /**
     * Logs the FLAGS, FLAGS1 and four WRGB bytes of lData in hex, each shifted down to start at
     * bit 0.
     */
    public static final void print(String STAG, long lData) {
        Log.d(STAG, String.format("Ctl:%x; Mod:%x; Bri:%x; Red:%x; Gre:%x; Blu:%x", (long) ((lData & MASK_FLAGS ) >> SHIFT_FLAGS ), (long) ((lData & MASK_FLAGS1 ) >> SHIFT_FLAGS1 ), (long) ((lData & MASK_WRGB_BRIWHI  ) >> SHIFT_WRGB_BRIWHI  ), (long) ((lData & MASK_WRGB_RED   ) >> SHIFT_WRGB_RED   ), (long) ((lData & MASK_WRGB_GREEN ) >> SHIFT_WRGB_GREEN ), (long) ((lData & MASK_WRGB_BLUE  ) >> SHIFT_WRGB_BLUE  )     ));
    }

    /**
     * Frame layout: 's', then blue, green, red, brightness, FLAGS1 and FLAGS, then 'e'; bits above
     * 47 are dropped. Example: 0x0100FF102030 gives 's', 0x30, 0x20, 0x10, 0xFF, 0x00, 0x01, 'e'.
     */
    public static final byte[] convertToCmd(long lData) {
        byte[] bData = new byte[] {
                (byte)'s', (byte) ((lData >> SHIFT_WRGB       ) & 0xFF), (byte) ((lData >> SHIFT_WRGB_GREEN ) & 0xFF), (byte) ((lData >> SHIFT_WRGB_RED ) & 0xFF),
                (byte) ((lData >> SHIFT_WRGB_BRIWHI ) & 0xFF), (byte) ((lData >> SHIFT_FLAGS1 ) & 0xFF), (byte) ((lData >> SHIFT_FLAGS ) & 0xFF),
                (byte)'e',
        };
        return bData;
    }

    /**
     * Reverses convertToCmd: bytes 1–6 go back to their fields, and bytes 0 and 7 are neither read
     * nor checked. An array shorter than 7 bytes throws ArrayIndexOutOfBoundsException.
     */
    public static final long convertCmdTo(byte[] bData) {
        long lData = 0;
        // The & 0xFF stops sign extension: byte 0xFF widens to -1 as a long, which would otherwise
        // set every upper bit.
        lData |= (((long)bData[1] & 0xFF) << SHIFT_WRGB       );
        lData |= (((long)bData[2] & 0xFF) << SHIFT_WRGB_GREEN );
        lData |= (((long)bData[3] & 0xFF) << SHIFT_WRGB_RED   );
        lData |= (((long)bData[4] & 0xFF) << SHIFT_WRGB_BRIWHI);
        lData |= (((long)bData[5] & 0xFF) << SHIFT_FLAGS1     );
        lData |= (((long)bData[6] & 0xFF) << SHIFT_FLAGS      );
        return lData;
    }

    /**
     * Packs two decimal digits per byte, lowest pair first: 1234 → pairs 34 then 12 → 0x34 | 0x12
     * << 8 = 0x1234. The do-while makes 0 give 0x00 after one pass. An int holds four such bytes,
     * so eight digits at most.
     */
    public static final int Dec2BCD(int iDec) {
        int iBCD = 0;
        int iIdx = 0;
        int iTmp;
        do
        {
            iTmp = iDec % 100;
            iBCD |= ((((iTmp / 10) << 4) | (iTmp % 10) & 0x0F) << (8 * iIdx));
            iIdx++;
            iDec = iDec / 100;
        }while(iDec > 0);
        return iBCD;
    }

    /**
     * Undoes Dec2BCD byte by byte: each byte becomes high nibble * 10 + low nibble, weighted by
     * 100 to the power of the byte index, so 0x1234 → 34 + 12 * 100 = 1234. Nibbles are not
     * checked against 9. The loop ends when the shifted value reaches zero.
     */
    public static final int BCD2Dec(int iBCD) {
        int iDec = 0;
        int iIdx = 0;
        int iTmp = 0;
        do
        {
            iTmp = ((((iBCD & 0xFF) >> 4) & 0x0F) * 10 + (iBCD & 0x0F));
            // Math.pow returns a double; the compound += narrows the sum back to int.
            iDec += (iTmp * Math.pow(100, iIdx));
            iIdx++;
            iBCD = iBCD >> 8;
        } while(iBCD != 0);
        return iDec;
    }

    @Override
    public String toString() {
        return String.format("PKID:%d, HWID:%s, SWID:%s, Title:%s, Data:0x%x", mPKID, mHWID, mSWID, mTitle, mData);
    }

    /**
     * 0 because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order (int, three strings, long) must match Bulb(Parcel) exactly; any change has
     * to be made in both places.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mPKID);
        out.writeString(mHWID);
        out.writeString(mSWID);
        out.writeString(mTitle);
        out.writeLong(mData);
    }

    /**
     * Parcel reads of Bulb objects and arrays go through this static CREATOR, as Android's
     * Parcelable contract requires.
     */
    public static final Creator<Bulb> CREATOR = new Creator<Bulb>() {
        @Override
        public Bulb createFromParcel(Parcel in) {
            return new Bulb(in);
        }
        @Override
        public Bulb[] newArray(int size) {
            return new Bulb[size];
        }
    };

    /**
     * Reads in the same order that writeToParcel writes.
     */
    public Bulb(Parcel in) {
        mPKID = in.readInt();
        mHWID = in.readString();
        mSWID = in.readString();
        mTitle = in.readString();
        mData = in.readLong();
    }
}
