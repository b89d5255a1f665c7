/*
 * Keeps an ordered list of page image paths, each with a user rotation and an exported flag, and
 * stores it either in a Parcel or in a file by Java serialization. Page adds the orientation read
 * from the image's EXIF data to the user rotation. That EXIF part is never stored: it is read from
 * the file again each time a Page is built. PageInfo turns list positions into calls on its Pages.
 * The list field is transient, so writeObject and readObject store only the path, user rotation
 * and flag of each page.
 */
package jp.co.garmevia.cotm.data;

import android.media.ExifInterface;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * ファイルの回転情報を保持するクラス
 */
public class PageInfo implements Parcelable, Serializable {
	/**
	 * ファイルの回転情報を保持するクラス
	 */
	public static class Page implements Parcelable {
		/**
		 * The exported state is kept as an int so that writeToParcel can write it with writeInt.
		 */
		private static final int EXPORTED_FALSE = 0;
		private static final int EXPORTED_TRUE  = 1;

		private String	mPath		= null;
		private int		mRotation	= 0;
		private int 	mExported	= EXPORTED_FALSE;
		private int	mExifRotation		= 0; // right only (0, 90, 180, 270)

		private Page(Parcel in) {
			this.mPath = in.readString();
			this.mRotation = in.readInt();
			this.mExported = in.readInt();
			// The EXIF rotation is not in the Parcel, so it is read from the image file again
			// here.
			this.mExifRotation = getExifOrientation(this.mPath);
		}

		public Page(String path) {
			this.mPath = path;
			this.mExifRotation = getExifOrientation(this.mPath);
		}

		public String getPath() {
			return this.mPath;
		}
		public int getRotation() {
			// Total rotation with no wrap to 0..359; for example, EXIF 90 plus two rotate() calls
			// (-180) gives -90.
			return this.mExifRotation + this.mRotation;
		}
		public int getRotationExceptExifInfo() {
			return this.mRotation;
		}
		public boolean isExported() {
			return (EXPORTED_TRUE == this.mExported);
		}

		public void setRotation(int rotation) {
			// Any rotation change clears the exported flag, so a rotated page counts as not yet
			// exported.
			this.mRotation = rotation ;
			this.mExported = EXPORTED_FALSE ;
		}

		public void setExported() {
			this.mExported = EXPORTED_TRUE ;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(mPath);
			dest.writeInt(mRotation);
			dest.writeInt(mExported);
		}

		public static final Parcelable.Creator<Page> CREATOR = new Parcelable.Creator<Page>() {
			public Page createFromParcel(Parcel in) {
				return new Page(in);
			}

			public Page[] newArray(int size) {
				return new Page[size];
			}
		};

		@Override
		public boolean equals(Object o) {
			// Pages are equal when their paths match, and a Page with a null path equals nothing;
			// PageInfo.put relies on this through indexOf to skip duplicate paths.
			return (o instanceof Page && this.mPath != null) ? this.mPath.equals(((Page)o).mPath) : false ;
		}

		private int getExifOrientation(final String imgPath){
			int ret = 0;

			ExifInterface exif = null;
			try {
				// If the file can't be opened, the page gets an EXIF rotation of 0.
				exif = new ExifInterface(imgPath);
			} catch (IOException e) {
				e.printStackTrace();
				return ret;
			}

			int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			// Each mirrored orientation maps to the same angle as the rotation it is grouped with,
			// and the mirroring is ignored; every other value, such as ORIENTATION_NORMAL, gives
			// 0.
			switch(exifOrientation){
			case ExifInterface.ORIENTATION_ROTATE_90:
			case ExifInterface.ORIENTATION_TRANSPOSE:
				ret = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				ret = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
			case ExifInterface.ORIENTATION_TRANSVERSE:
				ret = 270;
				break;
			}

			return ret;
		}
	}

	private static final long serialVersionUID = 424906196189113117L;
	/**
	 * Transient, so default serialization skips it; writeObject and readObject handle the list by
	 * hand.
	 */
	private transient List<PageInfo.Page> mImgFiles;

	/**
	 * Serializes the whole object to baseFile through writeObject below. An IOException is printed
	 * and dropped, so the caller gets no sign of failure.
	 */
	public static void savePageInfo(PageInfo pageInfo, File baseFile) {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			fos = new FileOutputStream(baseFile);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(pageInfo);
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		finally {
			try { if(oos != null) oos.close(); } catch (IOException ex) { ex.printStackTrace(); }
			try { if(fos != null) fos.close(); } catch (IOException ex) { ex.printStackTrace(); }
		}
	}

	/**
	 * Returns an empty PageInfo when baseFile is null, missing or unreadable. Any exception during
	 * reading is printed, and the empty instance is returned.
	 */
	public static PageInfo loadPageInfo(File baseFile) {
		PageInfo pageinfo = new PageInfo();
		if (baseFile != null && baseFile.exists()) {
			FileInputStream fis = null;
			ObjectInputStream ois = null;
			try {
				fis = new FileInputStream(baseFile);
				ois = new ObjectInputStream(fis);
				pageinfo = (PageInfo)ois.readObject();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			finally {
				try { if (ois != null) ois.close(); } catch (IOException ex) { ex.printStackTrace(); }
				try { if (fis != null) fis.close(); } catch (IOException ex) { ex.printStackTrace(); }
			}
		}
		return pageinfo;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the Page list is written. Each Page writes its path, user rotation and flag, and
		// the receiving side reads the EXIF rotation again from the file.
		dest.writeTypedList(this.mImgFiles);
	}

	public static final Parcelable.Creator<PageInfo> CREATOR = new Parcelable.Creator<PageInfo>() {
		public PageInfo createFromParcel(Parcel in) {
			return new PageInfo(in);
		}

		public PageInfo[] newArray(int size) {
			return new PageInfo[size];
		}
	};

	/**
	 *
	 * コンストラクタ
	 */
	public PageInfo() {
		this.mImgFiles = new ArrayList<PageInfo.Page>();
	}

	/**
	 *
	 * コンストラクタ
	 * @param in 復元時のデータ
	 */
	private PageInfo(Parcel in) {
		this.mImgFiles = in.createTypedArrayList(PageInfo.Page.CREATOR);
	}

	/**
	 * ページを追加する
	 * @param page 追加するページのファイル
	 */
	public void put(PageInfo.Page page) {
		// A page whose path is already in the list is not added, because of Page.equals.
		if ( this.mImgFiles.indexOf(page) == -1 ) {
			this.mImgFiles.add(page);
		}
	}

	/**
	 * 指定したページを削除する
	 * @param position 削除するページ位置
	 */
	public void remove(int position) {
		// Pages after position shift down by one, so positions held by callers change.
		this.mImgFiles.remove(position);
	}

	/**
	 * ページ数を返す
	 * @return ページ数
	 */
	public int size() {
		return this.mImgFiles.size();
	}

	/**
	 * ページの場所を返す
	 * @param position ページ位置
	 * @return 該当ページのパス
	 */
	public String getPath(int position) {
		return this.mImgFiles.get(position).getPath();
	}

	/**
	 * ページを回転させる
	 * @param position ページ位置
	 */
	public void rotate(int position) {
		// Lowers the user rotation by 90 on each call without wrapping (0, -90, -180, -270, -360,
		// and so on). setRotation also clears the exported flag.
		int curdeg = this.mImgFiles.get(position).getRotationExceptExifInfo();
		this.mImgFiles.get(position).setRotation(curdeg - 90);
	}

	/**
	 * 回転を元に戻す
	 * @param position ページ位置
	 */
	public void resetRotate(int position) {
		// Only the user rotation is reset; the EXIF part still shows in getRotation.
		this.mImgFiles.get(position).setRotation(0);
	}

	/**
	 * 回転を取得する
	 * @param position ページ位置
	 * @return 指定位置の回転値
	 */
	public int getRotation(int position) {
		return this.mImgFiles.get(position).getRotation();
	}

	/**
	 * エクスポートフラグを立てる
	 * @param position ページ位置
	 */
	public void setExported(int position) {
		this.mImgFiles.get(position).setExported();
	}

	/**
	 * 全ページがエクスポートされているか
	 * @return エクスポートされていればtrueを返す
	 */
	public boolean isAllPageExported() {
		// An empty list counts as all exported.
		for (PageInfo.Page page : this.mImgFiles) {
			if ( !page.isExported() ) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 画像リストの中にPNGファイルがあるかどうか
	 * @return boolean PNGファイルがあるかどうか
	 */
	public boolean hasPng() {
		for (PageInfo.Page page : this.mImgFiles) {
			// Case-insensitive suffix check, so both "a.png" and "A.PNG" match.
			if ( page.getPath().toLowerCase().endsWith(".png") ) {
				return true;
			}
		}
		return false;
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		// No fields are written by the default step, since the only field is transient. A count
		// then follows, and after it the path, user rotation and flag of each page; readObject
		// must read in this same order.
		oos.defaultWriteObject();
		oos.writeInt(this.mImgFiles.size());
		for (PageInfo.Page page : this.mImgFiles) {
			oos.writeObject(page.getPath());
			oos.writeInt(page.getRotationExceptExifInfo());
			oos.writeBoolean(page.isExported());
		}
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		// The list is created here because deserialization does not run this class's constructor,
		// so the transient field would otherwise start as null.
		this.mImgFiles = new ArrayList<PageInfo.Page>();
		ois.defaultReadObject();
		int size = ois.readInt();
		for (int i = 0; i < size; ++i) {
			String path = (String)ois.readObject();
			int rotation = ois.readInt();
			boolean exported = ois.readBoolean();
			// Building a new Page reads the EXIF rotation from the file again. setRotation clears
			// the flag, so the flag is set back after it.
			PageInfo.Page page = new PageInfo.Page(path);
			page.setRotation(rotation);
			if (exported) page.setExported();
			this.mImgFiles.add(page);
		}
	}
}
