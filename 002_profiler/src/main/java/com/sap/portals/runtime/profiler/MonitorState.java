package com.sap.portals.runtime.profiler;

import com.sapportals.htmlb.DefaultListModel;
import com.sapportals.htmlb.IListModel;
import com.sapportals.htmlb.enum_.CellHAlign;
import com.sapportals.htmlb.table.TableColumn;
import com.sapportals.htmlb.table.TableView;
import com.sapportals.htmlb.table.TableViewModel;

import java.util.Vector;

/**
 * 
 * Interface between JNI interface and HTMLB. 
 *
 */
public class MonitorState {

	/**
	 * Table models indexed by table id; slots are created on demand, and an id of 18 or more
	 * throws ArrayIndexOutOfBoundsException. Ids used here are 0, 1, 2, 3, 10, 15 and 16.
	 */
	private SherlokTable[] mModel;
	private int mTableIndexMain;	// currently selected 1st level table (default 0)
	private int mTableIndexDetail;	// currently selected 2nd level table (default 15)
	private int mSelection;	// currently selected tab (default TAB_SELECTION_SELECT)
	private String mRowID; // currently selected row id for 2nd table
	private String mResourcePath = ""; // path to resource files
	private String mSelectedKey;

	private String mMinCurrSize = "1"; // value for '-m' option of class views
	private String mMinCpuTime = "1"; // value for '-m' option of method view
	private String mMinElapsed = "1"; // value for '-e' option of method view
	private String mMinCalls = "1"; // value for '-n' option of method view
	private String mTextFilter = "."; // value for '-f' option
	private String mSortColumnName = ""; // value for '-s' option
	private StringBuffer mOptions; // generated parameter string
	private String mSelectedFile = "default.scp";
	private IListModel mFileListModel;

	private boolean mMonitorState;
	private boolean mLoggerState;
	private boolean mDebugState;
	private boolean mMonitorJarm;
	private boolean mViewDetail;

	public static final int TAB_SELECTION_SELECT = 1;
	public static final int TAB_SELECTION_RESULT = 2;

	public static final int MODEL_MAIN = 1;
	public static final int MODEL_DETAIL = 2;

	public static final int STATUS_MONITOR = 1;
	public static final int STATUS_LOGGER  = 2;
	public static final int STATUS_DEBUG   = 3;
	public static final int STATUS_JARM    = 4;

	public static final String ContextName="MonitorState";
	
	public static final String ID_SIZE   = "aTxtMinCurrSize";
	public static final String ID_CPU    = "aTxtMinCpuTime";
	public static final String ID_ELAPSED= "aTxtMinElapsed";
	public static final String ID_CALLS  = "aTxtMinCalls";
	public static final String ID_FILTER = "aTxtFilter";
	public static final String ID_FILE_LIST = "aFileList";

	public static final String ID_TOGGLE_MONITOR = "aBtnToggleMonitor";
	public static final String ID_TOGGLE_LOGGER  = "aBtnToggleLogger";
	public static final String ID_TOGGLE_DEBUG   = "aBtnToggleDebug";
  public static final String ID_TOGGLE_JARM   = "aBtnToggleJarm";

	public static final String ID_SELECT = "aRadioGrpSelect";
	public static final String ID_EXECUTE_GC = "aBtnExecGC";
	public static final String ID_NEXT   = "aBtnNextStep";
	public static final String ID_RESET  = "aBtnReset";

	// keys for 1st selection list
	public static final String VIEW_CLASSES_MEMORY = "aKeySelectMemory"; // key for class memory
	public static final String VIEW_CLASSES_REF = "aKeySelectClasses"; // key for referenced classes
	public static final String VIEW_CLASSES_LEAKS = "aKeySelectGrowing"; // key for growing memory
	public static final String VIEW_CLASSES_DELETED = "aKeySelectDeleted"; // key for deleted references
	public static final String VIEW_METHODS = "aKeySelectMethods";

	public MonitorState() {
		mTableIndexMain = 0;
		mTableIndexDetail = SherlokTable.TABLE_ID_EMPTY;
		mSelection = TAB_SELECTION_SELECT;
		mSelectedKey = VIEW_CLASSES_MEMORY;
		mViewDetail = false;
		mMonitorState = false;
		mMonitorJarm = false;
		mOptions = new StringBuffer();

		// create table model objects for original tables and detail tables
		mModel = new SherlokTable[SherlokTable.TABLE_MAX_INX];
		// The index fields are set first because they pick the slots the default main and detail
		// tables go into.
		mModel[mTableIndexMain] = new SherlokTable(SherlokTable.TABLE_ID_CLASSES_MEMORY); // main table
		mModel[mTableIndexDetail] = new SherlokTable(SherlokTable.TABLE_ID_EMPTY); // detail table
		// Slot 10 holds the file table used by getFiles, getFileInfo and setSelectedFile.
		mModel[SherlokTable.TABLE_ID_FILES] = new SherlokTable(SherlokTable.TABLE_ID_FILES); // file table
	}

	public TableViewModel getMainModel() {
		return mModel[mTableIndexMain];
	}

	public TableViewModel getDetailModel() {
		return mModel[mTableIndexDetail];
	}
	
	public IListModel getFileListModel() {
		return mFileListModel;
	}
	
	public void getFiles() {
		SherlokTable aTable = mModel[SherlokTable.TABLE_ID_FILES];
		// A new list model is built on every call, so any earlier selection in the file list is
		// dropped.
		mFileListModel = new DefaultListModel();
	    mFileListModel.setSingleSelection(true);
		aTable.setVisibleRowCount(32);
		// Options are empty until setOptions has run once.
		aTable.select(null, mOptions.toString());

		int aRowCnt = aTable.getRowNr();
		// At most 32 files are listed; with 40 rows only the first 32 appear.
		for (int aRowInx = 0; (aRowInx < aRowCnt) && (aRowInx < aTable.getVisibleRowCount()); aRowInx++) {

		    // Each row serves as both key and text, so rows must be Strings or the cast fails.
		    mFileListModel.addItem((String) aTable.getRow(aRowInx),
						 (String) aTable.getRow(aRowInx)
						 );
		}
	}
	
	public String getFileInfo() {
		// use file table as special table
		return (mModel[SherlokTable.TABLE_ID_FILES].getHeader());
	}

	public void setSelectedFile(String aKey) {
		mSelectedFile = aKey;
		// select the specified scanpass
		mModel[SherlokTable.TABLE_ID_FILES].select(aKey, mOptions.toString());
	}
	
	public String getSelectedFile() {
		return (mSelectedFile);
	}

	/**
	 * set first visible row for specified detail level table
	 * @param aInxDetail detail level of table (1/2)
	 * @param aInxRow	 index of row which shall be visible - 0 for first row
	 */
	public void setFirstVisibleRow(int aInxDetail, int aInxRow) {

		// Levels other than MODEL_MAIN and MODEL_DETAIL are ignored.
		switch (aInxDetail) {
			case MODEL_MAIN:
				mModel[mTableIndexMain].setFirstVisibleRow(aInxRow);
				break;
			case MODEL_DETAIL:
				mModel[mTableIndexDetail].setFirstVisibleRow(aInxRow);
				break;
		}

	}
	/**
	 * select specified entry from 1st level table (selection code) 
	 */
	public void selectMain() {
		selectMain(mTableIndexMain);
	}
	
	/**
	 * select specified entry from 1st level table (selection code) 
	 * 
	 * @param aTableID selection code for 1st level table
	 */
	public void selectMain(int aTableID) {
		// The index is stored before the null check so a new table lands in the newly selected
		// slot.
		mTableIndexMain = aTableID;
		if (mModel[mTableIndexMain] == null) {
			mModel[mTableIndexMain] = new SherlokTable(mTableIndexMain);
		}
		// do select original table
		mModel[mTableIndexMain].select(null, mOptions.toString());
		// reset to default 2nd level table
		selectDetail(SherlokTable.TABLE_ID_EMPTY, null);
	}

	/**
	 * select first row from specified detail level table 
	 * @param aTableID selection code for 2nd level table
	 * @param aRowID	id of row in selected table
	 */
	public void selectDetail(int aTableID, String aRowID) {
		mTableIndexDetail = aTableID;
		mRowID = aRowID;
		// Same lazy creation as selectMain; the row id is kept for the no-argument selectDetail.
		if (mModel[mTableIndexDetail] == null) {
			mModel[mTableIndexDetail] = new SherlokTable(mTableIndexDetail);
		}
		mModel[mTableIndexDetail].select(aRowID, mOptions.toString());
	}

	/**
	 * select first row from specified detail level table 
	 */
	public void selectDetail() {
		selectDetail(mTableIndexDetail, mRowID);
	}

	/**
	 * get first visible row of specified detail level 
	 * @param aInxDetail detail level of table (1/2)
	 * @return			 index of first visible row
	 */
	public String getFirstVisibleRow(int aInxDetail) {

		int aInx = 0;
		// An unknown level yields "0".
		switch (aInxDetail) {
			case MODEL_MAIN:
				aInx = mModel[mTableIndexMain].getFirstVisibleRow();
				break;
			case MODEL_DETAIL:
				aInx = mModel[mTableIndexDetail].getFirstVisibleRow();
				break;
		}

		return (Integer.toString(aInx));
	}

	public String getWidth() {
		// Fixed width, independent of table content.
		return (Integer.toString(512));
	}
	
	/**
	 * get row count of specified detail level 
	 * @param aInxDetail detail level of table (1/2)
	 * @return			 row count of specified detail level
	 */
	public String getRowCount(int aInxDetail) {
		int aInx = 0;
		switch (aInxDetail) {
			case MODEL_MAIN:
				aInx = mModel[mTableIndexMain].getRowCount();
				break;
			case MODEL_DETAIL:
				aInx = mModel[mTableIndexDetail].getRowCount();
				break;
		}
		return (Integer.toString(aInx));
	}
	
	public String getVisibleRowCount() {
		// Fixed value, not read from any table model.
		return (Integer.toString(10));
	}

	/**
	 * get header string of specified detail level 
	 * @param aInxDetail detail level of table (1/2)
	 * @return			 header string of specified detail level
	 */
	public String getHeader(int aInxDetail) {
		String aHeader = "";
		// An unknown level yields an empty header.
		switch(aInxDetail) {
			case MODEL_MAIN:
				aHeader = mModel[mTableIndexMain].getName();
				break;
			case MODEL_DETAIL:
				StringBuffer aBuffer = new StringBuffer();
				aBuffer.append(mModel[mTableIndexDetail].getName());
				aBuffer.append(": ");
				aBuffer.append(mModel[mTableIndexDetail].getDetailInfo());
				aHeader = aBuffer.toString();
				break;
		}
		return (aHeader);
	}
	/**
	 * get currently selected tab
	 * @return currently selected tab (TAB_SELECTION_XXX value)
	 */
	public int getSelection() {
		return (mSelection);
	}
	
	/**
	 * set currently selected tab
	 * @param aSelection currently selected tab (TAB_SELECTION_XXX value)
	 */
	public void setSelection(int aSelection) {
		mSelection = aSelection;
	}

	/**
	 * get selected view
	 * @return selected view
	 */
	public String getSelectedView() {
		return (mSelectedKey);
	}

	public void enableViewDetail(boolean aEnable) {
		mViewDetail = aEnable;
	}

	public boolean hasDetailView() {
		return (mViewDetail);
	}

	/**
	 * The min setters only store the text; it reaches the options string on the next setOptions
	 * call.
	 */
	public void setMinCpuTime(String aValue) {
		mMinCpuTime = aValue;
	}

	public void setMinElapsed(String aValue) {
		mMinElapsed = aValue;
	}

	public void setMinCalls(String aValue) {
		mMinCalls = aValue;
	}

	public void setMinCurrSize(String aValue) {
		mMinCurrSize = aValue;
	}

	public String getMinCpuTime() {
		return (mMinCpuTime);
	}

	public String getMinElapsed() {
		return (mMinElapsed);
	}

	public String getMinCalls() {
		return (mMinCalls);
	}

	public String getMinCurrSize() {
		return (mMinCurrSize);
	}

	 /**
	  * set sort column from column name of 1st level table
	  * @param aColInx column index (0 = 1st column)
	  */
	public void setSortColumn(int aColInx) {

		// get column title from main table
		if ((mModel != null) && (mModel[mTableIndexMain] != null) && (mModel[mTableIndexMain].getColumnCount() > 0)) {
			  // aColInx must be a valid column of the main table; the guard only checks that
			  // columns exist.
			  mSortColumnName = mModel[mTableIndexMain].getColumnAt(aColInx).getTitle();
			// keep only the first word of the title
			int aInx = mSortColumnName.indexOf(' ');
			// With a title like "Cpu Time", only "Cpu" is kept; a title starting with a space is
			// kept whole.
			if (aInx > 0) {
				mSortColumnName = mSortColumnName.substring(0, aInx);
			}
		}

		// regenerate prepared options with the sort column
		setOptions(null);

	}

	 /**
	  * set sort column from column name of 2nd level table
	  * @param aColInx column index (0 = 1st column)
	  */
	public void setSortColumnDetail(int aColInx) {

		// get column title from detail table
		if ((mModel != null) && (mModel[mTableIndexDetail] != null) && (mModel[mTableIndexDetail].getColumnCount() > 0)) {
			  // Main and detail sorting share mSortColumnName, so the last one set applies to
			  // both.
			  mSortColumnName = mModel[mTableIndexDetail].getColumnAt(aColInx).getTitle();
			// keep only the first word of the title
			int aInx = mSortColumnName.indexOf(' ');
			if (aInx > 0) {
				mSortColumnName = mSortColumnName.substring(0, aInx);
			}
		}

		// regenerate prepared options with the sort column
		setOptions(null);

	}

	/**
	 * update prepared options (view name, filter and sort column)
	 * @param aKey id of view
	 */
	public void setOptions(String aKey) {
		boolean setClassOptions;

		if (aKey != null) { // update view id only if specified
			mSelectedKey = aKey;
		}
		if (mSelectedKey == null) { // return immediately in case of invalid view id
			return;
		}

		// The buffer is reused, so it is cleared before rebuilding.
		if (mOptions.length() > 0) {
			mOptions.delete(0, mOptions.length());
		}

		setClassOptions = false;
		// This switches mTableIndexMain without creating its table, so getMainModel can return
		// null for slots 1, 2, 3 or 16 until selectMain runs. An unknown key keeps the previous
		// index and gets method options.
		if (mSelectedKey.compareTo(VIEW_CLASSES_LEAKS) == 0) {
			mTableIndexMain = SherlokTable.TABLE_ID_CLASSES_LEAK;
			setClassOptions = true;
		} else if (mSelectedKey.compareTo(VIEW_CLASSES_DELETED) == 0) {
			mTableIndexMain = SherlokTable.TABLE_ID_CLASSES_DEL;
			setClassOptions = true;
		} else if (mSelectedKey.compareTo(VIEW_CLASSES_MEMORY) == 0){
			mTableIndexMain = SherlokTable.TABLE_ID_CLASSES_MEMORY;
			setClassOptions = true;
		} else if (mSelectedKey.compareTo(VIEW_CLASSES_REF) == 0){
			mTableIndexMain = SherlokTable.TABLE_ID_CLASSES_REF_MAIN;
			setClassOptions = true;
		} else if (mSelectedKey.compareTo(VIEW_METHODS) == 0){
			mTableIndexMain = SherlokTable.TABLE_ID_METHODS;
		}
		if (setClassOptions) {
			// Values follow their flag with no space. With the defaults, the class options are
			// "-m1 -f. -s" and the method options are "-m1 -n1 -e1 -f. -s".
			mOptions.append("-m");
			mOptions.append(mMinCurrSize);
			mOptions.append(" ");
			mOptions.append("-f");
			mOptions.append(mTextFilter);
			mOptions.append(" ");
			mOptions.append("-s");
			mOptions.append(mSortColumnName);
		} else {
			mOptions.append("-m");
			mOptions.append(mMinCpuTime);
			mOptions.append(" ");
			mOptions.append("-n");
			mOptions.append(mMinCalls);
			mOptions.append(" ");
			mOptions.append("-e");
			mOptions.append(mMinElapsed);
			mOptions.append(" ");
			mOptions.append("-f");
			mOptions.append(mTextFilter);
			mOptions.append(" ");
			mOptions.append("-s");
			mOptions.append(mSortColumnName);
		}
	}
	
	/*******************************************************************************
	 * Handling of Buttons
	 ******************************************************************************/
	  public void doToggleMonitor() {
		  // The command depends on the cached state, and the state is then read back from the
		  // native side, so the cache matches even if the command had no effect.
		  if (mMonitorState) {
			  SherlokTable.jniCommand("stop monitor");
		  } else {
			  SherlokTable.jniCommand("start monitor");
		  }
		  mMonitorState = SherlokTable.jniStatus(STATUS_MONITOR);
	  }
	  
	  public void doToggleLogger() {
		  if (mLoggerState) {
			  SherlokTable.jniCommand("stop logger");
		  } else {
			  SherlokTable.jniCommand("start logger");
		  }
		  mLoggerState = SherlokTable.jniStatus(STATUS_LOGGER);
	  }
	  
    public void doToggleJarm() {

      // On disable, "stop jarm" is sent only if deregistration succeeded. On enable, "start jarm"
      // is sent whatever registration returns.
      if (mMonitorJarm) {
        if (SherlokJarm.register(false)) {
          SherlokTable.jniCommand("stop jarm");
        }
      } else {
        SherlokJarm.register(true);
        SherlokTable.jniCommand("start jarm");
      }
      mMonitorJarm = SherlokTable.jniStatus(STATUS_JARM);
    }

    public String getTextToggleJarm() {

      // The getTextToggle methods refresh the cached state, so the next toggle acts on the state
      // last shown.
      mMonitorJarm = SherlokTable.jniStatus(STATUS_JARM);
      return(mMonitorJarm ? "Disable JARM" : "Enable JARM");
    }

	  public String getTextToggleMonitor() {
		  mMonitorState = SherlokTable.jniStatus(STATUS_MONITOR);
		  return (mMonitorState?"Stop":"Start");
	  }

	  public String getTextToggleLogger() {
		  mLoggerState = SherlokTable.jniStatus(STATUS_LOGGER);
		  return (mLoggerState?"Save sherlok.log":"Create sherlok.log");
	  }

	  public String getTextToggleDebug() {
		  mDebugState = SherlokTable.jniStatus(STATUS_DEBUG);
		  return (mDebugState?"Stop Tracing":"Start Tracing");
	  }

	  public String getTextFilter() {
		  return(mTextFilter);
	  }

	  public void setTextFilter(String aFilter) {
		  mTextFilter = aFilter;
	  }

	  public void doToggleDebug() {
		  if (mDebugState) {
			  SherlokTable.jniCommand("stop trace");
		  } else {
			  // The trace categories are added only after tracing starts.
			  SherlokTable.jniCommand("start trace");
			  SherlokTable.jniCommand("trace add method");
			  SherlokTable.jniCommand("trace add gc");
			  SherlokTable.jniCommand("trace add parameter");
			  SherlokTable.jniCommand("trace add exception");
		  }
		  mDebugState = SherlokTable.jniStatus(STATUS_DEBUG);
	  }

	  public String getTextExecGC() {
		  return ("Execute GC");
	  }

	/**
	 * Establish right alignment for columns containing only numerical values
	 * @param aView view to be manipulated
	 */
	public void setColumnAlignment(TableView aView) {
		// set alignment of values in numerical columns to right
		Vector aVectorColumns = aView.getColumns();
		if (aVectorColumns != null) {
			for (int i = 0; i < aVectorColumns.size(); i++) {
				TableColumn aColumn = (TableColumn)aVectorColumns.elementAt(i);
				// Only a non-empty view is checked, and a column is judged by its value at row 1
				// alone. An empty value keeps the default alignment.
				if (aView.getRowCount() > 0) {
					char[] aBytes = aColumn.getValueAt(1).getValueAsString().toCharArray();
					// check value of first cell in column
					if ((aBytes.length > 0) && Character.isDigit(aBytes[0])) {
						// adjust horizontal style
						aView.setColumnHAlignment(i + 1, CellHAlign.RIGHT);
					}
				}
			}
		}
	}
	/**
	 * Set resource path for accessing resource files
	 * 
	 * @param aPath resource path for accessing resource files 
	 */
	public void setResourcePath(String aPath) {
		mResourcePath = aPath;
	}

	/**
	 * Get resource path for accessing resource files
	 * 
	 * @return resource path for accessing resource files 
	 */
	public String getResourcePath() {
		return (mResourcePath);
	}
}
