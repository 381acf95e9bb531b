package com.RenteVia;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int intervals=0x7f050000;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int bgcolor=0x7f060001;
        public static final int mycolor=0x7f060000;
        public static final int translucent_background=0x7f060002;
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int darkgray=0x7f02000e;
        public static final int filled_box=0x7f020001;
        public static final int header=0x7f020002;
        public static final int home_gardient=0x7f020003;
        public static final int icon=0x7f020004;
        public static final int line=0x7f020005;
        public static final int logo=0x7f020006;
        public static final int photo_ok=0x7f020007;
        public static final int photo_press=0x7f020008;
        public static final int red=0x7f020010;
        public static final int small=0x7f020009;
        public static final int small_44=0x7f02000a;
        public static final int small_44_gray=0x7f02000b;
        public static final int tab_one_normal=0x7f02000c;
        public static final int tab_two_highlight=0x7f02000d;
        public static final int white=0x7f02000f;
    }
    public static final class id {
        public static final int LinearLayoutSplash=0x7f090015;
        public static final int TableLayout01=0x7f09000f;
        public static final int TableLayout02=0x7f090004;
        public static final int btnAbout=0x7f090013;
        public static final int btnDis=0x7f090011;
        public static final int btnSend=0x7f09000a;
        public static final int btnUpdate=0x7f090012;
        public static final int edtBlank01=0x7f090005;
        public static final int edtBlank03=0x7f090008;
        public static final int edtSend=0x7f090009;
        public static final int img=0x7f09000b;
        public static final int info=0x7f09000d;
        public static final int logo=0x7f090016;
        public static final int lvDevices=0x7f090014;
        public static final int svResult=0x7f090002;
        public static final int tbtnSwitch=0x7f090010;
        public static final int title=0x7f09000c;
        public static final int tvDevice=0x7f090001;
        public static final int tvInfo=0x7f090003;
        public static final int tvLinearLayout=0x7f090000;
        public static final int tvRX=0x7f090007;
        public static final int tvTX=0x7f090006;
        public static final int tvTitle=0x7f09000e;
    }
    public static final class layout {
        public static final int detail=0x7f030000;
        public static final int listitem=0x7f030001;
        public static final int main=0x7f030002;
        public static final int splash=0x7f030003;
    }
    public static final class string {
        public static final int activationTitle=0x7f070016;
        public static final int app_name=0x7f070000;
        public static final int autoCheck=0x7f070019;
        public static final int autoCheckSummary=0x7f07001a;
        public static final int autoClose=0x7f070048;
        public static final int autoCloseSummary=0x7f070049;
        public static final int autoHidKeyboard=0x7f070020;
        public static final int autoHidKeyboardSummary=0x7f070021;
        public static final int comTitle=0x7f07001b;
        public static final int recvAsHex=0x7f07001e;
        public static final int recvAsHexSummary=0x7f07001f;
        public static final int runAtStartup=0x7f070017;
        public static final int runAtStartupSummary=0x7f070018;
        public static final int sAboutContent=0x7f070004;
        public static final int sAboutTitle=0x7f070003;
        public static final int sAboutUs=0x7f070027;
        public static final int sApplication=0x7f070001;
        public static final int sCancel=0x7f070009;
        public static final int sCancleBond=0x7f07004c;
        public static final int sChoose=0x7f070013;
        public static final int sClear=0x7f07002e;
        public static final int sClose=0x7f07000d;
        public static final int sCompany=0x7f070002;
        public static final int sConnectException=0x7f07003d;
        public static final int sConnecting=0x7f07003f;
        public static final int sCount=0x7f07002c;
        public static final int sDelteDevice=0x7f07004d;
        public static final int sDeviceList=0x7f07002b;
        public static final int sDis=0x7f07004b;
        public static final int sErrorGetAPK=0x7f070034;
        public static final int sErrorGetVersion=0x7f070033;
        public static final int sErrorOpen=0x7f070036;
        public static final int sErrorParameter=0x7f070041;
        public static final int sExit=0x7f07002a;
        public static final int sHuamao=0x7f070005;
        public static final int sListen=0x7f070045;
        public static final int sListenException=0x7f070046;
        public static final int sLongPressClear=0x7f070038;
        public static final int sLongPressTitle=0x7f070040;
        public static final int sLostConnect=0x7f07003a;
        public static final int sMin=0x7f070011;
        public static final int sNo=0x7f07000f;
        public static final int sNoAdapter=0x7f070042;
        public static final int sNoConnect=0x7f07004e;
        public static final int sNoContent=0x7f070037;
        public static final int sNoSupport=0x7f07004f;
        public static final int sNotNeedUpgrade=0x7f070035;
        public static final int sNotSupport=0x7f070044;
        public static final int sOK=0x7f070008;
        public static final int sOnOff=0x7f070023;
        public static final int sPleaseOpen=0x7f070030;
        public static final int sPleaseinput=0x7f07002d;
        public static final int sQuering=0x7f070032;
        public static final int sQuit=0x7f07000c;
        public static final int sReConnect=0x7f07002f;
        public static final int sReconnect=0x7f070039;
        public static final int sReListen=0x7f070047;
        public static final int sSales=0x7f070014;
        public static final int sSataueError=0x7f070043;
        public static final int sSearch=0x7f070024;
        public static final int sSearching=0x7f070025;
        public static final int sSend=0x7f070022;
        public static final int sSendException=0x7f07003c;
        public static final int sSetup=0x7f070029;
        public static final int sStartparing=0x7f070031;
        public static final int sSucessedConnect=0x7f07003b;
        public static final int sSure=0x7f070010;
        public static final int sTitle=0x7f07000b;
        public static final int sTransException=0x7f07003e;
        public static final int sUpdate=0x7f07000a;
        public static final int sUpdateTitle=0x7f070012;
        public static final int sUpgrade=0x7f070026;
        public static final int sUrl=0x7f070006;
        public static final int sWaitConnect=0x7f070028;
        public static final int sWarning=0x7f07004a;
        public static final int sYes=0x7f07000e;
        public static final int sendAsHex=0x7f07001c;
        public static final int sendAsHexSummary=0x7f07001d;
        public static final int setupName=0x7f070007;
        public static final int updating=0x7f070015;
    }
    public static final class style {
        public static final int Theme_CustomDialog=0x7f080001;
        public static final int translucent=0x7f080000;
    }
    public static final class xml {
        public static final int comsetting=0x7f040000;
        public static final int preferences=0x7f040001;
        public static final int update=0x7f040002;
    }
}
