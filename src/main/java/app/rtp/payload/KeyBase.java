package app.rtp.payload;

public abstract class KeyBase {

  public final int key;

  public KeyBase(int key) {
    this.key = key;
  }

  @Override
  public final int hashCode() {
    return key;
  }

}
