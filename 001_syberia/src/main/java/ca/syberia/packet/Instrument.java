package ca.syberia.packet;

import ca.syberia.util.Format;

/**
 * An instrument ID packs a 5-bit model number above an 11-bit unit number.
 */
public class Instrument {

   public final static int HRD = 0;
   public final static int ORION = 1;
   public final static int RM3 = 2;
   public final static int RM4 = 3;
   public final static int LYNX = 4;
   public final static int CYGNUS = 5;
   public final static int EUROPA = 6;
   public final static int CARINA = 7;
   public final static int TIMESERVER = 8;
   public final static int TRIDENT = 9;

   public final static int numOfModel = 8;

   /**
    * Indexed by the model constants above. shortName must keep the same order and length, since
    * getShortNameOf checks bounds against this array.
    */
   public final static String[] modelName =
   { "HRD",
     "Orion",
     "RM3",
     "RM4",
     "LYNX",
     "Cygnus",
     "Europa",
     "Carina",
     "TimeServer",
     "Trident"};

   final static String[] shortName =
   { "HRD", "ORN", "RM3", "RM4", "LNX", "CYG", "EUR", "CAR", "TIM", "TRI"};

   final static String unknownModel = "UNK";

   final static int UNIT_MASK = 0x07FF; // 0000 0111 1111 1111
   final static int MODEL_MASK = 0xF800; // 1111 1000 0000 0000
   final static int MODEL_SHIFT = 11;

   public static String getModelNameFromId(int instrumentID) {
      int modelIndex = getModelOf(instrumentID);
      return getModelNameOf(modelIndex);
   }

   /**
    * Returns the name of the model number. This method is for lookup purpose. For example,
    * modelNo is used in the class Instrument to pair with its ID. Opposite to getModelOf
    * @return String
    * @param modelNo int
    */
   public static String getModelNameOf(int modelNo) {

      if (modelNo < 0 || modelNo >= modelName.length)
         return unknownModel;
      else
         return modelName[modelNo];
   }

   protected static String getShortNameOf(int modelNo) {
      if (modelNo < 0 || modelNo >= modelName.length)
         return unknownModel;
      else
         return shortName[modelNo];
   }

   /**
    * Return the model number of a specific model name. This method is for lookup purpose.
    * For example, modelNo is used in the class Instrument to pair with its ID. Oppsite to
    * getModelNameOf.
    * @param model Name of the model
    * @return int Model No. -1 if model is not found.
    */

   public static int getModelOf(String model) {
      int modelNo = -1;
      for (int count = 0; count < modelName.length; count++) {
         // Case-insensitive match on the full names. Returns the first hit, or -1 when nothing
         // matches.
         if (model.equalsIgnoreCase(modelName[count])) {
            modelNo = count;
            break;
         }
      }
      return modelNo;
   }

   public static int getIDOf(int modelNo, int unit) {
      // Values outside the masks are cut off: getIDOf(1, 5) = 0x0800 | 5 = 0x0805 (2053), and unit
      // 2048 would wrap to 0.
      return (((modelNo<<MODEL_SHIFT) & MODEL_MASK)| (unit & UNIT_MASK));
   }

   public static int getModelOf(int id) {
      // Only bits 11..15 count, so 0x0805 gives model 1.
      return (id & MODEL_MASK)>>MODEL_SHIFT;
   }

   public static int getUnitOf(int id) {
      return id & UNIT_MASK;
   }

   /**
    * For example, id 0x0805 gives "ORN" plus unit 5 formatted with %03d, i.e. "ORN005". Model
    * numbers without a name give "UNK".
    */
   public static String getNameOf(int id) {
      int modelNo = getModelOf(id);
      int unit = getUnitOf(id);
      Format f = new Format("%03d");

      StringBuffer sb = new StringBuffer();
      sb.append(getShortNameOf(modelNo));
      sb.append(f.form(unit));
      return sb.toString();
   }

}
