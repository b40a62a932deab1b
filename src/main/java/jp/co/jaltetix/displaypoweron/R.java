package jp.co.jaltetix.displaypoweron;

public final class R {
  public static final class array {
    public static final int locktype=0x7f050000;
  }
  public static final class attr {
  }
  public static final class drawable {
    public static final int icon=0x7f020000;
  }
  public static final class id {
    public static final int appFin_button=0x7f060010;
    public static final int bright_id_dim=0x7f06000a;
    public static final int bright_id_full=0x7f06000b;
    public static final int chk_id_auto=0x7f06000c;
    public static final int end_button=0x7f06000f;
    public static final int on_id_01=0x7f060001;
    public static final int on_id_02=0x7f060002;
    public static final int on_id_03=0x7f060003;
    public static final int on_id_04=0x7f060004;
    public static final int radiogroup_id_bright=0x7f060009;
    public static final int radiogroup_id_on=0x7f060000;
    public static final int radiogroup_id_time=0x7f060005;
    public static final int start_button=0x7f06000e;
    public static final int time_button=0x7f06000d;
    public static final int time_id_05=0x7f060006;
    public static final int time_id_10=0x7f060007;
    public static final int time_id_15=0x7f060008;
  }
  public static final class layout {
    public static final int main=0x7f030000;
  }
  public static final class string {
    public static final int app_name=0x7f040000;
    public static final int bright_01=0x7f040019;
    public static final int bright_02=0x7f04001a;
    public static final int chk_00=0x7f04000a;
    public static final int chk_10=0x7f04000b;
    public static final int chk_15=0x7f04000c;
    public static final int chk_20=0x7f04000d;
    public static final int chk_30=0x7f04000e;
    public static final int chk_40=0x7f04000f;
    public static final int chk_45=0x7f040010;
    public static final int chk_50=0x7f040011;
    public static final int mainTxt1=0x7f040001;
    public static final int mainTxt2=0x7f040002;
    public static final int mainTxt3=0x7f040003;
    public static final int mainTxt4=0x7f040004;
    public static final int mainTxt5=0x7f040005;
    public static final int mainTxt6=0x7f040006;
    public static final int mainTxt7=0x7f040007;
    public static final int mainTxt8=0x7f040008;
    public static final int mainTxt9=0x7f040009;
    public static final int on_01=0x7f040012;
    public static final int on_02=0x7f040013;
    public static final int on_03=0x7f040014;
    public static final int on_04=0x7f040015;
    public static final int time_05=0x7f040016;
    public static final int time_10=0x7f040017;
    public static final int time_15=0x7f040018;
  }
}
