/*
 * Plain holder for terminal configuration, exchanged as a whole with the kernel through
 * EmvApi.getTermConfig and setTermConfig. Each of its eighteen private fields has exactly one
 * getter and one setter, and none of them validates, converts or copies anything. Because
 * setTermConfig takes the whole object, changing one value while keeping the rest means starting
 * from a complete object, such as the one getTermConfig returns, and then calling setters. A
 * freshly constructed object has every array null and every number 0.
 */
package evretec.middleware.emvl2lib;

public class EmvTermConfig {

    /**
     * No constructor is declared, so a new instance starts with all of these arrays null and all
     * numeric fields 0.
     */
    private byte[] capability;
    private byte[] countryCode;
    private byte[] extCapability;
    private byte[] merchCateCode;
    private byte[] merchId;
    private byte[] merchName;
    private byte[] referCurrCode;
    /**
     * referCurrCon is a long, while the other numeric fields are ints.
     */
    private long referCurrCon;
    private int referCurrExp;
    private byte[] termId;
    private int termType;
    private byte[] transCurrCode;
    private int transCurrExp;
    private byte[] ics;
    /**
     * The four support flags are ints rather than booleans, and nothing here limits them to
     * particular values.
     */
    private int is_DA_Support_CAPK_Checksum;
    private int is_TRM_Support_FloorLimit;
    private int is_TRM_Support_RandomSelect;
    private int is_TRM_Support_VelocityCheck;

    public byte[] getCapability() {
        return capability;
    }

    public byte[] getCountryCode() {
        return countryCode;
    }

    public byte[] getExtCapability() {
        return extCapability;
    }

    public byte[] getMerchCateCode() {
        return merchCateCode;
    }

    public byte[] getMerchId() {
        return merchId;
    }

    public byte[] getMerchName() {
        return merchName;
    }

    public byte[] getReferCurrCode() {
        return referCurrCode;
    }

    public long getReferCurrCon() {
        return referCurrCon;
    }

    public int getReferCurrExp() {
        return referCurrExp;
    }

    public byte[] getTermId() {
        return termId;
    }

    public int getTermType() {
        return termType;
    }

    public byte[] getTransCurrCode() {
        return transCurrCode;
    }

    public int getTransCurrExp() {
        return transCurrExp;
    }

    public byte[] getIcs() {
        return ics;
    }

    /**
     * Setters store the caller's array reference, so editing that array afterwards also changes
     * this configuration; getters likewise hand out the stored array itself.
     */
    public void setCapability(byte[] capability) {
        this.capability = capability;
    }

    public void setCountryCode(byte[] countryCode) {
        this.countryCode = countryCode;
    }

    public void setExtCapability(byte[] extCapability) {
        this.extCapability = extCapability;
    }

    public void setMerchCateCode(byte[] merchCateCode) {
        this.merchCateCode = merchCateCode;
    }

    public void setMerchId(byte[] merchId) {
        this.merchId = merchId;
    }

    public void setMerchName(byte[] merchName) {
        this.merchName = merchName;
    }

    public void setReferCurrCode(byte[] referCurrCode) {
        this.referCurrCode = referCurrCode;
    }

    public void setReferCurrCon(long referCurrCon) {
        this.referCurrCon = referCurrCon;
    }

    public void setReferCurrExp(int referCurrExp) {
        this.referCurrExp = referCurrExp;
    }

    public void setTermId(byte[] termId) {
        this.termId = termId;
    }

    public void setTermType(int termType) {
        this.termType = termType;
    }

    public void setTransCurrCode(byte[] transCurrCode) {
        this.transCurrCode = transCurrCode;
    }

    public void setTransCurrExp(int transCurrExp) {
        this.transCurrExp = transCurrExp;
    }

    public void setIcs(byte[] ics) {
        this.ics = ics;
    }

    public void setIs_DA_Support_CAPK_Checksum(int is_DA_Support_CAPK_Checksum) {
        this.is_DA_Support_CAPK_Checksum = is_DA_Support_CAPK_Checksum;
    }

    public int getIs_DA_Support_CAPK_Checksum() {
        return is_DA_Support_CAPK_Checksum;
    }

    public void setIs_TRM_Support_FloorLimit(int is_TRM_Support_FloorLimit) {
        this.is_TRM_Support_FloorLimit = is_TRM_Support_FloorLimit;
    }

    public int getIs_TRM_Support_FloorLimit() {
        return is_TRM_Support_FloorLimit;
    }

    public void setIs_TRM_Support_RandomSelect(int is_TRM_Support_RandomSelect) {
        this.is_TRM_Support_RandomSelect = is_TRM_Support_RandomSelect;
    }

    public int getIs_TRM_Support_RandomSelect() {
        return is_TRM_Support_RandomSelect;
    }

    public void setIs_TRM_Support_VelocityCheck(int is_TRM_Support_VelocityCheck) {
        this.is_TRM_Support_VelocityCheck = is_TRM_Support_VelocityCheck;
    }

    public int getIs_TRM_Support_VelocityCheck() {
        return is_TRM_Support_VelocityCheck;
    }
}
