package com.braberix.headstart;

public final class R {
    public static final class array {
        public static final int statuses=0x7f0e0000;
        public static final int transaction_statuses=0x7f0e0002;
        public static final int transaction_types=0x7f0e0001;
    }
    public static final class drawable {
        public static final int icon=0x7f0200d1;
        public static final int status_connected=0x7f0200fe;
        public static final int status_disconnected=0x7f0200ff;
    }
    public static final class id {
        public static final int alertTitle=0x7f0b0034;
        public static final int button1=0x7f0b0036;
        public static final int button2=0x7f0b0037;
        public static final int button_scan=0x7f0b0040;
        public static final int cancelButton=0x7f0b0088;
        public static final int icon=0x7f0b0033;
        public static final int message=0x7f0b0035;
        public static final int new_devices=0x7f0b003f;
        public static final int paired_devices=0x7f0b003d;
        public static final int scanning_progress=0x7f0b0086;
        public static final int scanning_text=0x7f0b0087;
        public static final int title_new_devices=0x7f0b003e;
        public static final int title_paired_devices=0x7f0b003c;
    }
    public static final class layout {
        public static final int alert_dialog=0x7f030017;
        public static final int device_list=0x7f030019;
        public static final int device_name=0x7f03001a;
        public static final int preference_progress_category=0x7f03002c;
        public static final int progress_dialog=0x7f03002d;
        public static final int signature_dialog=0x7f030034;
    }
    public static final class raw {
        public static final int my=0x7f060000;
    }
    public static final class string {
        public static final int app_name=0x7f0c000f;
        public static final int bluetooth_not_available=0x7f0c0037;
        public static final int bt_disable_dialog_text=0x7f0c002c;
        public static final int bt_enable_dialog_text=0x7f0c002b;
        public static final int bt_enable_dialog_title=0x7f0c002a;
        public static final int bt_operation_error_text=0x7f0c002f;
        public static final int button_scan=0x7f0c0019;
        public static final int cancel=0x7f0c0011;
        public static final int cancelling=0x7f0c0010;
        public static final int close=0x7f0c0014;
        public static final int connect_error_message=0x7f0c0034;
        public static final int connect_ped_message=0x7f0c0032;
        public static final int connect_ped_title=0x7f0c0031;
        public static final int connected=0x7f0c0040;
        public static final int connecting=0x7f0c0033;
        public static final int disconnected=0x7f0c0041;
        public static final int done=0x7f0c0016;
        public static final int error_common=0x7f0c004a;
        public static final int error_connection_ped=0x7f0c0039;
        public static final int error_transaction=0x7f0c003a;
        public static final int ft_checking_status=0x7f0c0027;
        public static final int ft_not_supported=0x7f0c003c;
        public static final int ft_notification_transaction_completed=0x7f0c0029;
        public static final int ft_notification_transaction_failed=0x7f0c0028;
        public static final int ft_progress_title=0x7f0c0024;
        public static final int ft_started=0x7f0c0026;
        public static final int ft_starting=0x7f0c0025;
        public static final int logs_completed=0x7f0c0023;
        public static final int logs_download=0x7f0c0035;
        public static final int logs_download_finish=0x7f0c0036;
        public static final int logs_progress_title=0x7f0c0021;
        public static final int logs_starting=0x7f0c0022;
        public static final int no=0x7f0c0013;
        public static final int none_found=0x7f0c001b;
        public static final int none_paired=0x7f0c001a;
        public static final int not_connected_to_ped=0x7f0c0038;
        public static final int operation_in_progress=0x7f0c003b;
        public static final int progress_scanning=0x7f0c0030;
        public static final int scanning=0x7f0c001c;
        public static final int select_device=0x7f0c001d;
        public static final int status_special_4097=0x7f0c003d;
        public static final int status_special_4098=0x7f0c003e;
        public static final int status_special_4099=0x7f0c003f;
        public static final int sv_negative_button_label=0x7f0c0048;
        public static final int sv_notification_text=0x7f0c0046;
        public static final int sv_positive_button_label=0x7f0c0047;
        public static final int sv_signature_verified=0x7f0c0049;
        public static final int th_message=0x7f0c0043;
        public static final int th_negative_button_label=0x7f0c0045;
        public static final int th_positive_button_label=0x7f0c0044;
        public static final int th_waiting_timeout_handling=0x7f0c0042;
        public static final int title_other_devices=0x7f0c0018;
        public static final int title_paired_devices=0x7f0c0017;
        public static final int try_again=0x7f0c0015;
        public static final int turning_off_bt=0x7f0c002e;
        public static final int turning_on_bt=0x7f0c002d;
        public static final int xml_cmd_completed=0x7f0c0020;
        public static final int xml_cmd_progress_title=0x7f0c001e;
        public static final int xml_cmd_starting=0x7f0c001f;
        public static final int yes=0x7f0c0012;
    }
}
