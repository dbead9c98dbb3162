package fr.brivevio.glory.POSSimple;

/**
 * One denomination of a cash movement of the Glory recycler: face value in cents, number of pieces, device (1 notes, 2 coins).
 */
public class Collect {
    private String fv;
    private int piece;
    private int device;
    private double fvDouble;

    public String getFv() {
        return fv;
    }

    public void setFv(String fv) {
        this.fv = fv;
    }

    public int getPiece() {
        return piece;
    }

    public void setPiece(int piece) {
        this.piece = piece;
    }

    public void setDevice(int device) {
        this.device = device;
    }

    public void setFvDouble(double fvDouble) {
        this.fvDouble = fvDouble;
    }
}
