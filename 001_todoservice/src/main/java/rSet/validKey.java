/*
 * Checks a registration key against a company name and stores accepted keys in the Windows
 * registry through the reg tool. GetdateSetting maps the key letters after a two-character prefix
 * back to a day, month, licence count and purchase id through the mDays and mMonths tables.
 * GenRegistrationKey rebuilds the expected check letters from those values and the name, and
 * IsRegistrationValid compares them with the key's tail. KeyValidation is the entry point and
 * checks either a typed key or the stored one. Decoded values sit in instance fields and the
 * static pPurchaseid, so GetdateSetting must run before they are read.
 */
package rSet;

import todoservice.GlobalFields;
import todoservice.writeLog;

public class validKey extends writeLog{
    /**
     * Digit-to-letter table: digit j is written as mDays[j], and decoding searches it for a
     * letter, so its ten letters must stay distinct.
     */
    String mDays[]=new String[10];
    /**
     * Month table indexed 1 to 12; index 0 stays null and the month loop never reads it.
     */
    String mMonths[]=new String[13];
    String ldate="";
    String lmonth="";
    int lLicence=0;
    /**
     * Static, so the last decoded purchase id is shared by every instance.
     */
    public static int pPurchaseid=0;
    CaesarCipher cipherObj;

    public validKey(){
        mDays[0]="R";
        mDays[1]="T";
        mDays[2]="D";
        mDays[3]="O";
        mDays[4]="U";
        mDays[5]="K";
        mDays[6]="P";
        mDays[7]="S";
        mDays[8]="V";
        mDays[9]="Z";
        mMonths[1]="Q";
        mMonths[2]="G";
        mMonths[3]="A";
        mMonths[4]="Y";
        mMonths[5]="C";
        mMonths[6]="F";
        mMonths[7]="U";
        mMonths[8]="W";
        mMonths[9]="M";
        mMonths[10]="T";
        mMonths[11]="Z";
        mMonths[12]="J";
        cipherObj=new CaesarCipher();
    }

    /**
     * Returns "Register" when the recomputed check letters match the key and "Not Register" when
     * they differ. It returns "Invalid" when decoding or comparing throws. regid must already be
     * free of dashes.
     */
    public String IsRegistrationValid(String comname,String regid){
        String tempresult="Invalid";
        try{
            // The first two characters are a prefix that neither decoding nor the check uses.
            String temp=regid.substring(2,regid.length());
            String strdata;
            String strid;
            GetdateSetting(temp);
            strid=String.valueOf(pPurchaseid).trim();

            strdata=GenRegistrationKey(comname,ldate+lmonth,lLicence,pPurchaseid);
            // A single space is GenRegistrationKey's initial value, treated here as no result.
            if(!strdata.equals(" ")){
                // Skips the prefix (2), day (2), month (1), licence (3) and length (1), which is 9
                // characters, plus the purchase id digits; with a 4-digit id the check letters
                // start at index 13.
                String encryptid=regid.substring(9+strid.length(),regid.length());
                if(strdata.toUpperCase().trim().equals(encryptid.toUpperCase().trim())){
                    tempresult="Register";
                }
                else{
                    tempresult="Not Register";
                }
            }
        }catch(Exception e){
            writeLogInfo(e,"validKey.java","IsRegistrationValid");
        }
        return tempresult;
    }
    /**
     * Runs reg query for one value under location and returns the text after the REG_SZ type
     * marker, trimmed, or decrypted with the cipher for "/regkey". Returns null when no output was
     * collected and "ERROR" on any exception, including output without a REG_SZ marker.
     */
    String getRegisterValue(String key,String location){
        try {
            Process process = Runtime.getRuntime().exec( "reg query \""+location+"\" /v " + key);//gets command line output
            StreamReader reader = new StreamReader(process.getInputStream());
            // The reader is started before waitFor and joined after it, so output is consumed
            // while the process runs and is complete when read.
            reader.start();
            process.waitFor();
            reader.join();
            String output = reader.getResult();//file location and keyvalue
            if(output == null) {  return null;    }
            String[] parts = output.split("REG_SZ");
            if(key.equalsIgnoreCase("/regkey")){
                String original=cipherObj.decrypt(parts[1]);
                return original;
            }
            else
                return parts[1].trim();
        } catch (Exception e)
        {
            writeLogInfo(e,"validKey.java","getRegisterValue");
            return "ERROR";
        }
    }
    
    /**
     * With both arguments non-blank, validates the typed key and, on success, saves the name and
     * the encrypted key and publishes both to GlobalFields. Otherwise it ignores both arguments
     * and re-validates whatever key is stored.
     */
    public String KeyValidation(String cname,String regid){
        String result=" ";

        if(!cname.trim().equals("")&&!regid.trim().equals("")){
            String temp="";
            char []ch=regid.toCharArray();
            // Dashes are removed only for validation; the key that is encrypted, stored and
            // published keeps them.
            for(int i=0; i<regid.length();i++){
                if(ch[i]!='-'){
                    temp=temp+ch[i];
                }
            }
            result=IsRegistrationValid(cname.trim(),temp.trim());
            if(result.trim().equalsIgnoreCase("Register")){
               // The name is written first, so if encryption throws the name is saved while the
               // key and GlobalFields are left unchanged.
               addRegisterKey("/com.name",cname);
                try {
                    String encrypt=cipherObj.encrypt(regid);
                    addRegisterKey("/regkey",encrypt);
                    GlobalFields.comname=cname;
                    GlobalFields.regkey=regid;
                }
                catch (Exception e){
                    writeLogInfo(e,"validKey.java","KeyValidation");
                }
            }
        }
        else{
            String tempkey=getRegisterValue("/regkey","HKU\\.DEFAULT\\Software\\JavaSoft\\Prefs\\r/Set");
            // A missing or unreadable stored key counts as not registered.
            if(tempkey == null){
               result="Not Register";
            }else if(tempkey.trim().equalsIgnoreCase("ERROR")){
               result="Not Register";
            }
            else{
                cname=getRegisterValue("/com.name","HKU\\.DEFAULT\\Software\\JavaSoft\\Prefs\\r/Set");
                regid=getRegisterValue("/regkey","HKU\\.DEFAULT\\Software\\JavaSoft\\Prefs\\r/Set");

                String temp="";
                char []ch=regid.toCharArray();
                for(int i=0; i<regid.length();i++){
                    if(ch[i]!='-'){
                        temp=temp+ch[i];
                    }
                }
                result=IsRegistrationValid(cname.trim(),temp.trim());

                if(result.trim().equalsIgnoreCase("Register")){
                    GlobalFields.comname=cname;
                    GlobalFields.regkey=regid;
                }
            }
        }
        return result;
    }

    /**
     * Writes a REG_SZ value, with /f overwriting any existing one without a prompt; the process is
     * started but not waited for.
     */
    void addRegisterKey(String key,String value){
         try {
            // arguments passed separately so the value cannot add extra switches
            String[] cmdd={"reg","add","HKU\\.DEFAULT\\Software\\JavaSoft\\Prefs\\r/Set","/v",key,"/t","REG_SZ","/d",value,"/f"};
            Runtime.getRuntime().exec(cmdd);
        }
        catch (Exception e){
           writeLogInfo(e,"validKey.java","addRegisterKey");
        }
    }

    /**
     * Decodes regkey (prefix already removed) by position: characters 0-1 are the day digits, 2
     * the month, 3-5 the licence, 6 the digit count n of the purchase id, then n id digits. Each
     * letter becomes the index at which the matching table holds it.
     */
    public void GetdateSetting(String regkey){
        // Resetting first stops values from an earlier key surviving a failure partway through.
        ldate="";
        lmonth="";
        lLicence=0;
        pPurchaseid=0;
        String temp="";
        int i=0;
        int j=0;
        int keylen=0;
        try{
            for(i=0;i<2;i++){
                for(j=0;j<10;j++){
                    if(mDays[j].equalsIgnoreCase(regkey.substring(i,i+1))){
                        // A character not in the table adds no digit, so the field comes out
                        // shorter.
                        ldate=ldate+j;
                    }
                }
            }

            for(i=1;i<=12;i++){
               if(mMonths[i].equalsIgnoreCase(regkey.substring(2,3))){
                   lmonth=String.valueOf(i);
               }
            }

            for(i=3;i<6;i++){
                for(j=0;j<10;j++){
                    if(mDays[j].equalsIgnoreCase(regkey.substring(i,i+1))){
                        temp=temp+j;
                    }
                }
            }
            // parseInt throws on an empty string if none of the three letters matched; the
            // exception is logged and the later fields keep their reset values.
            lLicence=Integer.parseInt(temp);
            temp="";
            for(i=0;i<10;i++){
                if(mDays[i].equalsIgnoreCase(regkey.substring(6,7))){
                    temp=String.valueOf(i);
                }
            }
            keylen=Integer.parseInt(temp);
            temp="";
            for(i=7;i<=6+keylen;i++){
                for(j=0;j<10;j++){
                    if(mDays[j].equalsIgnoreCase(regkey.substring(i,i+1))){
                        temp=temp+j;
                    }
                }
            }
            pPurchaseid=Integer.parseInt(temp);
        }catch(Exception e){
           writeLogInfo(e,"validKey.java","GetdateSetting");
        }
    }

    /**
     * Encodes the values, puts the company name in front and uppercases the result. It then sums,
     * for each character, the number formed by its 1-based position followed by its character
     * code: 'B' (66) at position 12 adds 1266. The sum times licence+12 is spelled digit by digit
     * with mDays, so a sum of 165 with licence 3 gives 2475, written mDays[2], mDays[4], mDays[7],
     * mDays[5].
     */
    public String GenRegistrationKey(String companyname,String dm,int licence,int purchaseid){
        String strdata=" ";
        try{

            strdata=GetDateAndLicenceKey(dm,licence,purchaseid);
            strdata=(companyname+strdata).toUpperCase();
            long ldata=0;

            char []ch=strdata.toCharArray();
            for(int i=0;i<strdata.length();i++){
                int tint=i+1;
                String con=tint+String.valueOf((int)ch[i]);
                ldata=ldata+Integer.parseInt(con);
            }

            strdata="";
            ldata=(ldata*(licence+12));
            String strtemp=String.valueOf(ldata).trim();

            for(int i=0;i<strtemp.length();i++){
                strdata=strdata+mDays[Integer.parseInt(strtemp.substring(i,i+1))];
            }
        }catch(Exception e){
           writeLogInfo(e,"validKey.java","GenRegistrationKey");
        }
        return strdata;
    }

    /**
     * Lays out the same fields GetdateSetting reads: two day digits, the month, the licence as
     * three digits and, for a non-zero Purchaseid, the id's digit count and digits, each written
     * as a table letter.
     */
    public String GetDateAndLicenceKey(String datemonth,int licence,int Purchaseid){
        String strdata="";
        String strid="";
        try{
            strdata=mDays[Integer.parseInt(datemonth.substring(0,1))];
            strdata=strdata+mDays[Integer.parseInt(datemonth.substring(1,2))];
            // The month is whatever follows the two day digits, one or two digits.
            strdata=strdata+mMonths[Integer.parseInt(datemonth.substring(2,datemonth.length()))];
            String strlicence="";
            // The checks run in order, so a value below 10 is padded to two digits and then
            // overwritten: 7 becomes "07", then "007", and 45 becomes "045". Only the first three
            // digits of a licence above 999 are used.
            if(licence<100){
                strlicence=0+String.valueOf(licence);
            }
            if(licence<10){
              strlicence=0+String.valueOf(0)+String.valueOf(licence);
            }
            if(licence>=100){
              strlicence=String.valueOf(licence);
            }
            strdata=strdata+mDays[Integer.parseInt(strlicence.substring(0,1))];
            strdata=strdata+mDays[Integer.parseInt(strlicence.substring(1,2))];
            strdata=strdata+mDays[Integer.parseInt(strlicence.substring(2,3))];
            if(Purchaseid!=0){
                strid=String.valueOf(Purchaseid).trim();
                // The digit count is itself one mDays letter, so only ids of one to nine digits
                // can be encoded; a ten-digit id throws and is logged.
                strdata=strdata+mDays[strid.length()];
                for(int i=0;i<strid.length();i++){
                    strdata=strdata+mDays[Integer.parseInt(strid.substring(i,i+1))];
                }
            }
        }catch(Exception e){
             writeLogInfo(e,"validKey.java","GenRegistrationKey");
        }
        return strdata;
    }
}
