/*
 * Holds one scan job, made of a name, an icon kind, a ScanSettingInfo and an Intent for the
 * output, and passes it across Parcels. The icon kind travels as its int code and the settings as
 * their key=value string. writeToParcel and the Parcel constructor must therefore keep the same
 * field order: name, icon int, settings string, Intent.
 */
package jp.co.garmevia.cotm.data;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import jp.co.garmevia.cotm.R;

public class JobSettingInfo implements Parcelable {
	/**
	 * JobSettingのアイコン
	 */
	public enum IconType {
		/**
		 * カスタム
		 */
		CUSTOM(0),
		/**
		 * 写真
		 */
		PHOTO(1),
		/**
		 * 書類
		 */
		DOCUMENT(2),
		/**
		 * プラス
		 */
		NEW(3);
		
		/**
		 * Int code that is written to a Parcel for this icon; IconType.valueOf(int) maps it back
		 * to the constant.
		 */
		private final int type;
		
		/**
		 * コンストラクタ
		 * @param type アイコンとして扱う値
		 */
		IconType(int type) {
			this.type = type;
		}
		
		/**
		 * アイコンとして扱う値を取得する
		 * @return アイコンとして扱う値
		 */
		public int intValue() {
			return this.type;
		}
		
		/**
		 * アイコンとして扱う値からICONTYPEを取得する
		 * @param type アイコンとして扱う値
		 * @return ICONTYPE
		 */
		public static IconType valueOf(int type) {
			// Any code other than 1, 2 or 3 falls back to CUSTOM, so an unknown int read from a
			// Parcel never throws; for example, 7 gives CUSTOM.
			if (DOCUMENT.intValue() == type) {
				return DOCUMENT;
			}
			if (PHOTO.intValue() == type) {
				return PHOTO;
			}
			if (NEW.intValue() == type) {
				return NEW;
			}
			
			return CUSTOM;
		}
	};
	
	private String mName;//ジョブ名
	private IconType mIconType;//ジョブアイコンの種類
	private ScanSettingInfo mSetting;//設定
	/** 結果出力 */
	private Intent mOutput;
	
	/**
	 * コンストラクタ
	 * @param name ジョブ名
	 * @param iconType ジョブアイコンの種類
	 * @param setting スキャン設定
	 * @param output 結果の出力方法
	 */
	public JobSettingInfo(String name, IconType iconType, ScanSettingInfo setting, Intent output) {
		this.mName = name;
		this.mIconType = iconType;
		this.mSetting = setting;
		this.mOutput = output;
	}
	
	/**
	 * iconから該当するdrawableIdを取得する
	 * @param icon アイコンの種類
	 * @return 該当するdrawableId
	 */
	public static int convertToDrawableId(IconType icon) {
		// CUSTOM reaches the last branch and gets the user-scan drawable, and so does a null icon,
		// because no comparison matches it.
		return (icon == IconType.PHOTO ?
				R.drawable.ic_photo :
					(icon == IconType.DOCUMENT ?
							R.drawable.ic_document :
								(icon == IconType.NEW ?
										R.drawable.ic_plus :
											R.drawable.ic_userscan)));
	}
	
	/**
	 * @return ジョブ名を取得する
	 */
	public String getName() {
		return this.mName;
	}
	
	/**
	 * @return ジョブアイコンの種類
	 */
	public IconType getIconType() {
		return this.mIconType;
	}
	
	/**
	 * @return スキャン設定
	 */
	public ScanSettingInfo getSetting() {
		return this.mSetting;
	}
	
	/**
	 * @return 結果の出力方法
	 */
	public Intent getOutput() {
		return this.mOutput;
	}
	
	public static final Parcelable.Creator<JobSettingInfo> CREATOR = new Parcelable.Creator<JobSettingInfo>() {
		public JobSettingInfo createFromParcel(Parcel in) {
			return new JobSettingInfo(in);
		}
		
		public JobSettingInfo[] newArray(int size) {
			return new JobSettingInfo[size];
		}
	};
	
	private JobSettingInfo(Parcel in) {
		this.mName = in.readString();
		// Reads in the order writeToParcel wrote. The settings string is rebuilt by
		// ScanSettingInfo.newScanSettingInfo, which returns null when any pair lacks a value after
		// '='.
		this.mIconType = IconType.valueOf(in.readInt());
		this.mSetting = ScanSettingInfo.newScanSettingInfo(in.readString());
		this.mOutput = in.readParcelable(Intent.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.mName);
		// mIconType and mSetting are dereferenced here, so both must be non-null before the job is
		// written to a Parcel.
		dest.writeInt(this.mIconType.intValue());
		dest.writeString(this.mSetting.toString());
		dest.writeParcelable(this.mOutput, flags);
	}
}
