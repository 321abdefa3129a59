/*
 * Stand-in for the EMV kernel library's EmvSm2Pubkey (evretec.middleware.emvl2lib; no registry serves
 * it): an SM2 CA public key (point X, Y and the curve parameter flag), with
 * the members EmvCapk calls.
 */
package evretec.middleware.emvl2lib;

public class EmvSm2Pubkey extends EmvPubkey {
    private final byte[] x;
    private final byte[] y;
    private final byte[] eccParamFlag;

    public EmvSm2Pubkey(byte[] x, byte[] y, byte[] eccParamFlag) {
        this.x = x;
        this.y = y;
        this.eccParamFlag = eccParamFlag;
    }

    @Override
    public EmvPubkeyType getEmvType() {
        return EmvPubkeyType.EMV_PK_SM2;
    }

    public byte[] getX() { return x; }
    public byte[] getY() { return y; }

    public byte[] getXY() {
        byte[] xy = new byte[x.length + y.length];
        System.arraycopy(x, 0, xy, 0, x.length);
        System.arraycopy(y, 0, xy, x.length, y.length);
        return xy;
    }

    public byte[] getEccParamFlag() { return eccParamFlag; }
}
