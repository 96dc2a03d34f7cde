package com.sap.portals.runtime.profiler;

import com.sapportals.htmlb.table.DefaultTableViewModel;
import com.sapportals.htmlb.type.AbstractDataType;

/**
 * Table model over one native profiler table that keeps only one page of mVisibleRowCount rows in
 * memory. Other pages are read again from the native side as the user navigates.
 */
public class SherlokTable
  extends DefaultTableViewModel
{

  protected StringBuffer[]   mColumnVector;   // headers of columns
  /**
   * Indexed [row within page][column], both 0-based. Sized mVisibleRowCount by mColCount when
   * select() allocates it.
   */
  protected StringBuffer[][] mDataVector;     // page of data
                                              // [row-1][column-1];
  protected StringBuffer[]   mDataRowID;

  protected String           mDetail   = "";  // detail information for dialog
  protected String           mHeader;
  protected int              mTableID;        // function-id (TABLE_ID_*)
  protected int              mRowCount;       // count of data rows for this table
  protected int              mColCount;
  protected int              mVisibleRowCount;
  protected int              mFirstVisibleRow;

  // input-data from JNI:
  //   row-id buffer (128 chars, e.g. objectID)
  //   data buffer (512 chars, comma-separated string)
  //   exception buffer (128 chars, EMPTY if no exception occurs)
  protected char[]           mBufferRowID;
  /**
   * Must hold at least 512 chars, because parse() scans up to 512 positions of this buffer.
   */
  protected char[]           mBufferRow;
  protected char[]           mBufferException;

  /**
   * Set only after the library loads. A failed load leaves it false, so the next initialize()
   * tries again.
   */
  private static boolean     mInitialized = false;

  //---------------------------------------------------
  // TableID definitions:
  //---------------------------------------------------

  public static final int    TABLE_ID_CLASSES_MEMORY  = 0;
  public static final int    TABLE_ID_CLASSES_DEL     = 1;
  public static final int    TABLE_ID_CLASSES_LEAK    = 2;
  public static final int    TABLE_ID_CLASSES_REF     = 8;
  public static final int    TABLE_ID_MEMORY_HISTORY  = 4;
  public static final int    TABLE_ID_METHODS         = 3;
  public static final int    TABLE_ID_STATISTIC       = 5;
  public static final int    TABLE_ID_THREADS         = 6;
  public static final int    TABLE_ID_CALLSTACK       = 7;
  public static final int    TABLE_ID_FILES           = 10;
  public static final int    TABLE_ID_EMPTY           = 15;
  public static final int    TABLE_ID_CLASSES_REF_MAIN = 16;
  public static final int    TABLE_MAX_INX             = 18;

  //+++++++++++++++++++ JNI - interface methods ++++++++++++++++++++++++++
  //frame
  private native int jniSelect(int table,String objectID,String options,char[] error); 
  private native int jniNextRow(int table,char[] rowid, char[] row);
  private native int jniGetHeader(int table,char[] header);
  private native void jniSeekPos(int table,int iOffset);
  private native void jniSetPos(int table,int iPos); 
  native int jniFileInfo(char[] file);
  native int jniNextFile(char[] file);
  // monitor
  static public native boolean jniCommand(String cmd);
  static public native boolean jniStatus(int flag);
  // context
  static public native void enterContext(String request,String description);
  static public native long exitContext(String request,String description);
  

  //*******************************************************************

  //-------------------------------------------------------------------
  // construction
  //-------------------------------------------------------------------

  public
  SherlokTable( int aTableID )
  {
    mTableID = aTableID;
    mRowCount = 0;
    
    mBufferRowID = new char[128];
    mBufferRow = new char[512];
    mBufferException = new char[128];
    
    // Arrays are sized from this value only when select() allocates them. Change it before that
    // select, not after.
    mVisibleRowCount = 10;
    
    mColumnVector = null;
    mDataVector = null;
    mFirstVisibleRow = 1;
  }


  /**
   * Loads the native library at most once per class loader. Returns false while it is not loaded,
   * and the native methods cannot be used then.
   */
  public static boolean
  initialize()
  {
    try {
      if ( !mInitialized )
      {
        System.loadLibrary("sherlok");
        mInitialized = true;
      }
    }
    catch (UnsatisfiedLinkError aE) {
      aE.printStackTrace(System.out);
    }
    return mInitialized;
  }



  //-------------------------------------------------------------------
  // table access
  //-------------------------------------------------------------------

  public void
  setVisibleRowCount( int aVisibleRowCount )
  {
    mVisibleRowCount = aVisibleRowCount;
  }


  public void
  select( String aObjectID, String aOptions )
  {
    // Reads a new result from the native side and loads its first page. Row and column counts
    // start at zero, so the empty table keeps the old arrays but only ever shows cleared cells.
    int aTable;

    mRowCount = 0;
    mColCount = 0;
    mFirstVisibleRow = 1;

    // empty header
    mBufferRow[0] = 0;

    // fill values
    if (mTableID != TABLE_ID_EMPTY) {
      // The native table ID can differ from mTableID, as with TABLE_ID_CLASSES_REF_MAIN.
      aTable = getSelection(mTableID);
      mRowCount = jniSelect( aTable, aObjectID, aOptions, mBufferException );

      // get header and ensure column vector
      mColCount = jniGetHeader( aTable, mBufferRow );
      mHeader = new String(mBufferRow).split("\0", 2)[0];

      // if column count has changed: drop vectors to reallocate them
      if (mColumnVector != null  && (mColumnVector.length != mColCount)){
        mColumnVector = null;
      }
    }

    // With zero columns nothing is allocated, and fillRows() then returns without touching rows.
    if ( mColumnVector == null && mColCount > 0 ) {
      mColumnVector = new StringBuffer[mColCount];
      mDataRowID    = new StringBuffer[mVisibleRowCount];
      mDataVector   = new StringBuffer[mVisibleRowCount][mColCount];

      int i,aRowInx;
      for ( i = 0; i < mColCount; i++) {
        mColumnVector[i] = new StringBuffer();
        for ( aRowInx = 0;aRowInx < mVisibleRowCount; aRowInx++) {
          mDataVector[aRowInx][i] = new StringBuffer();
        }
      }
      for ( i = 0; i < mVisibleRowCount; i++) {
        mDataRowID[i] = new StringBuffer();
      }
      // Hands the fresh buffers to the base model. Later fills change the same StringBuffers in
      // place.
      setDataVector( mDataVector, mColumnVector, true );
    }

    if ( mColumnVector != null ){
      clear(mColumnVector);
      parse(mBufferRow, mColumnVector,0);
    }

    fillRows();
  }


  /**
   * Return the header of the table
   * @return
   */
  public String
  getHeader()
  {
    return mHeader;
  }


  /**
   * Parse comma-separated values of one row to give separated values of one row to gui (vector)
   */
  private void
  fillRows()
  {
    // Reads the next mVisibleRowCount rows from the native cursor. Every page row is cleared
    // first, so a short last page shows empty rows.
    int aResult = mRowCount;
    for ( int i = 0; i < mVisibleRowCount; i++) {
      if (    mDataVector == null
           || mDataVector[i] == null ) {
        return;
      }
      clear( mDataVector[i] );
      if( mDataRowID[i].length() > 0 )
      {
        mDataRowID[i].delete(0,mDataRowID[i].length());
      }
      // stop reading from JNI once no further row is delivered
      if (aResult > 0)
        aResult = jniNextRow( getSelection(mTableID),
                              mBufferRowID,
                              mBufferRow );

      if ( aResult > 0) {
        // aRowInx = 1..n, vector = 0..n-1
        //  JNI -> JavaString up to the terminating NUL
        mDataRowID[i].append( new String(mBufferRowID).split("\0", 2)[0] );
        // The row index passed here is 1-based while i is 0-based.
        parse(mBufferRow,mDataVector[i],i+1);
      }
    }
    setDataVector( mDataVector, mColumnVector, true );
  }


  /**
   * Clear stringbuffer of a row
   * @param aRow
   */
  private void
  clear( StringBuffer[] aRow )
  {
    // Every element must be non-null.
    for ( int i = 0; i < aRow.length; i++) {
      if ( aRow[i].length() > 0 ) {
        aRow[i].delete(0,aRow[i].length());
      }
    }
  }


  /**
   * parse values out of aBuffer and write them into aRow
   * @param aBuffer
   * @param aRow
   */
  private void
  parse( char[] aBuffer, StringBuffer[] aRow, int aRowInx )
  {
    // Splits one comma-separated, NUL-terminated line into at most mColCount cells, appending to
    // each. Text after the last needed value is ignored. With mColCount 0 the loop does nothing.
    int aOffset = 0;
    int aIndex = 0;
    int aLen = 0;

    for ( int aPosition = 0;
          aPosition < 512 && aIndex < mColCount;
          aPosition++){

      if (aBuffer[aPosition] == ',') {
        // parse value :
        aRow[aIndex].append( aBuffer,aOffset,aPosition-aOffset );

        aIndex++;
        aOffset = aPosition + 1;
      }
      else if (aBuffer[aPosition] == 0) {
        // parse last value:
        aRow[aIndex].append(aBuffer,aOffset,aPosition-aOffset);

        return;
      }
      else {
        // still within value -> do nothing
      }
    }
  }


  // ***************************************************************
  // Table model methods
  //

  /**
   * Return total amount of rows
   * - for correct navigation adapt rowCount mod mVisibleRowCount
   * - text displays the last input (completed with empty rows)
   */
  public int
  getRowCount()
  {
    // Rounds up to whole pages so the navigation of the base model works. For example, 23 rows
    // with 10 visible gives 23 + (10 - 3) = 30. mVisibleRowCount must not be zero.
    return mRowCount + (mVisibleRowCount - (mRowCount % mVisibleRowCount)) % mVisibleRowCount;
  }


  /**
   * Return total amount of rows
   * @return amount of rows
   */
  public int
  getRowNr()
  {
    return mRowCount;
  }

  public String
  getRowID( int aInx )
  {
    // aInx is the 0-based row within the page. Returns "" before any allocation.
    String aString = "";
    if (    mDataRowID != null
         && mDataRowID[aInx] != null )
    {
      aString = mDataRowID[aInx].toString();
    }
    return aString;
  }

  public String
  getRow( int aInx )
  {
    return mDataVector[aInx][0].toString();
  }


  /**
   * After a fill, the native cursor sits just past the shown page, so going back one page means
   * seeking back two. On the last, partial page only the leftover rows were read. For example,
   * with 23 rows and 10 visible the seek is 10 + 3 = 13.
   */
  public void
  pageUp()
  {
    // note: calculate backwards from current position
    int aModulo;
    int aSeekPos = 2 * mVisibleRowCount;
    if ( (mFirstVisibleRow + mVisibleRowCount - 1) > mRowCount ) {
      aModulo = mRowCount % mVisibleRowCount;
      aSeekPos = mVisibleRowCount + aModulo;
    }

    jniSeekPos( getSelection(mTableID), -aSeekPos );
    fillRows();
  }


  /**
   * Switch to next page of entries
   */
  public void
  pageDown()
  {
    fillRows();
  }


  /**
   * Display first page of entries
   */
  public void
  top()
  {
    jniSetPos( getSelection(mTableID), 0 );
    fillRows();
  }


  /**
   * Display last page of entries
   */
  public void
  bottom()
  {
    // For example, with 23 rows and 10 visible this sets the position to -4.
    int aModulo = (mRowCount - 1) % mVisibleRowCount + 1;
    int aPos = aModulo + 1;

    jniSetPos( getSelection(mTableID), -aPos );
    fillRows();
  }


  public int
  getVisibleRowCount()
  {
    return mVisibleRowCount;
  }


  public AbstractDataType
  getValueAt( int aInxRow, int aInxCol )
  {
    // always adapt given aInxRow to FirstVisiblePosition
    int aInx = (aInxRow-1) % mVisibleRowCount + 1;
    return super.getValueAt( aInx, aInxCol );
  }


  public AbstractDataType
  getValueAt( int aInxRow, String aNameCol )
  {
    // always adapt given aInxRow to FirstVisiblePosition
    int aInx = (aInxRow-1) % mVisibleRowCount + 1;
    return super.getValueAt( aInx, aNameCol );
  }


  public void
  setFirstVisibleRow( int aInxRow)
  {
    mFirstVisibleRow = aInxRow;
  }


  public int
  getFirstVisibleRow()
  {
    return mFirstVisibleRow;
  }


  public String
  getName()
  {
    String aName = "";
    switch (mTableID) {
      case TABLE_ID_CLASSES_MEMORY: aName = "Table of Memory Usage";break;
      case TABLE_ID_CLASSES_DEL: aName = "Table of Deleted Classes";break;
      case TABLE_ID_CLASSES_LEAK: aName = "Table of Growing Classes";break;
      case TABLE_ID_MEMORY_HISTORY: aName = "Table of Memory History";break;

      case TABLE_ID_METHODS: aName = "Methods";break;
      case TABLE_ID_STATISTIC: aName = "Statistic";break;
      case TABLE_ID_THREADS: aName = "Threads";break;
      case TABLE_ID_CALLSTACK: aName = "Callstack";break;

      case TABLE_ID_CLASSES_REF: aName = "Heap References";break;
    }
    return aName;
  }


  public int[]
  getDetailColumns()
  {
    // null means the table has no link columns. Viewer then disables the detail dialog.
    int[] aDetailCols = null;
    if ( mColCount == 0 ) {
      return null;
    }
    // set detail-links of following tables:
    switch (mTableID) {
      case TABLE_ID_CLASSES_MEMORY:
      case TABLE_ID_CLASSES_DEL:
      case TABLE_ID_CLASSES_LEAK:
      {
        aDetailCols = new int[2];
        aDetailCols[0] = 1; // Method
        aDetailCols[1] = 2; // others
      }
      break;

      case TABLE_ID_CLASSES_REF_MAIN : {
        aDetailCols = new int[1];
        aDetailCols[0] = 2; // others
      } break;
    }
    return aDetailCols;
  }


  void
  setDetailInfo( String aDetail )
  {
    mDetail = aDetail;
  }


  public String
  getDetailInfo()
  {
    return mDetail;
  }

  public String
  getDetailInfo( int aRow )
  {
    // aRow is 0-based within the page. Returns the text of the second column, or "" for other
    // tables.
    String aDetail = "";
    switch (mTableID) {
      case TABLE_ID_CLASSES_MEMORY:
      case TABLE_ID_CLASSES_DEL:
      case TABLE_ID_CLASSES_LEAK:
      case TABLE_ID_FILES :
      case TABLE_ID_CLASSES_REF_MAIN:
      {
        if (mDataVector != null && mDataVector[aRow][1] != null ) {
          // only other info
          aDetail = mDataVector[aRow][1].toString();
        }
      } break;
    }
    return aDetail;
  }


  /**
   * Return tableid of the selected cellvalued
   * @param aInxCol
   * @return
   */
  public int
  getDetailTableID( int aInxCol )
  {
    switch (mTableID) {
      case TABLE_ID_CLASSES_MEMORY:
      case TABLE_ID_CLASSES_LEAK:
        switch (aInxCol) {
          case 1 : return TABLE_ID_MEMORY_HISTORY;
          case 2 : return TABLE_ID_METHODS;
        }

      case TABLE_ID_CLASSES_REF_MAIN:
        switch (aInxCol) {
          case 2 : return TABLE_ID_CLASSES_REF;
        }
    }
    return TABLE_ID_EMPTY;
  }


  /**
   * Return tableID which will be used for call-service, switched by certain tableIDs
   * @return
   */
  public int
  getSelection( int aTableID )
  {
    // Both main tables read the same native class-memory data.
    switch (aTableID) {
      case TABLE_ID_CLASSES_REF_MAIN:
        return TABLE_ID_CLASSES_MEMORY;
      default:
        return aTableID;
    }
  }

}
