package com.sap.portals.runtime.profiler;

import com.sapportals.htmlb.Component;
import com.sapportals.htmlb.InputField;
import com.sapportals.htmlb.enum_.TableColumnType;
import com.sapportals.htmlb.event.Event;
import com.sapportals.htmlb.event.TableCellClickEvent;
import com.sapportals.htmlb.event.TableHeaderClickEvent;
import com.sapportals.htmlb.event.TableNavigationEvent;
import com.sapportals.htmlb.page.DynPage;
import com.sapportals.portal.htmlb.page.JSPDynPage;
import com.sapportals.portal.htmlb.page.PageProcessorComponent;
import com.sapportals.portal.prt.component.IPortalComponentContext;
import com.sapportals.portal.prt.component.IPortalComponentRequest;
import com.sapportals.portal.prt.component.IPortalComponentSession;

/**
 * Portal component whose MonitorState is taken again from request scope in each page callback.
 */
public class
Viewer
  extends PageProcessorComponent
{

  // ------------------------------------------------------------------------------

  /**
   * Create and return DynPage representing the frame for SherlokViewer
   * enhanced by JSP
   */
  public DynPage
  getPage()
  {
    // A new page per call. The page keeps the state it finds for its own request's user.
    return new MyDynPage( this );
  }


  // ------------------------------------------------------------------------------

  public static
  class MyDynPage
    extends JSPDynPage
  {

    private final Viewer viewer;
    private MonitorState  mState;

    public
    MyDynPage( Viewer viewer )
    {
      this.viewer = viewer;
    }


    /**
     * Do all initialization routings and methods
     */
    public void
    doInitialization()
    {
      // attach all native methods to Java methods
      SherlokTable.initialize();

      // setup state-javabean
      mState = ensureBeanSetup();

      // select first table to view
      mState.selectMain ( SherlokTable.TABLE_ID_CLASSES_MEMORY );
    }


    /**
     * User input has changed: Process those data immediately
     */
    public void
    doProcessAfterInput()
    {
      // Copies the filter input, found by its component ID, into the state.
      Component aComponent[] = getComponents();

      // setup state-javabean
      mState = ensureBeanSetup();

      for ( int i = 0; i < aComponent.length; i++) {
        String id = aComponent[i].getId();

        if ( id.compareTo( MonitorState.ID_FILTER ) == 0 ) {
          InputField aInput = (InputField)aComponent[i];
          mState.setTextFilter(aInput.getString().toString());
        }
      }
    }


    /**
     * Process frame afterwards
     */
    public void
    doProcessBeforeOutput()
    {
      // setup state-javabean
      mState = ensureBeanSetup();

      // set frame
      setJspName( "Viewer.jsp" );

      // Turns detail columns into links. The handler names must match the methods onDetailLink and
      // onDetailSelect below.
      SherlokTable aModel = (SherlokTable)mState.getMainModel();

      // set detail-links of following tables:
      int aDetailCols[] = aModel.getDetailColumns();
      if ( aDetailCols != null ) {
        for ( int i = 0; i < aDetailCols.length; i++) {
          aModel.getColumnAt(aDetailCols[i]).setType( TableColumnType.LINK );
          aModel.getColumnAt(aDetailCols[i]).setOnItemClick( "onDetailLink" );
          aModel.getColumnAt(aDetailCols[i]).setOnCellClick( "onDetailSelect" );
        }
      }

      // Is there a detail-dialog for this table ?
      mState.enableViewDetail( aDetailCols != null );
    }



    // -----------------------------------------------------------------


    public void
    onReset( Event oEvent )
    {
      // After the native reset, the main table is selected again so the page does not show the old
      // result.
      SherlokTable.jniCommand( "reset" );
      SherlokTable.jniCommand( "start monitor" );
      SherlokTable.jniCommand( "start log" );

      // select first table to view
      mState.selectMain ( SherlokTable.TABLE_ID_CLASSES_MEMORY );
    }


    /**
     * CallBack:
     * GC, new analysis
     */
    public void
    onNextStep( Event oEvent )
    {
      SherlokTable.jniCommand( "gc" );

      // for leak detection
      mState.selectMain( SherlokTable.TABLE_ID_CLASSES_MEMORY );
    }

    public void
    onHelp( Event oEvent )
    {
    }


    /**
     * CallBack: Header clicked
     */
    public void
    onHeaderClick( Event oEvent )
    {
      // setup state-javabean
      mState = ensureBeanSetup();

      // Reselecting TABLE_ID_CLASSES_MEMORY takes a new snapshot, to which the sort column
      // applies.
      TableHeaderClickEvent aEvent = (TableHeaderClickEvent)oEvent;

      mState.setSortColumn(aEvent.getColumn());

      // in this special case: values are static at time t_click
      mState.selectMain ( SherlokTable.TABLE_ID_CLASSES_MEMORY );
    }


    /**
     * CallBack:
     * Page Up/Down, Top, Bottom in main sub-window
     */
    public void
    onNavigateMain( Event oEvent )
    {
      // setup state-javabean
      mState = ensureBeanSetup();

      TableNavigationEvent aEvent = (TableNavigationEvent)oEvent;

      SherlokTable aModel = (SherlokTable)mState.getMainModel();

      doNavigate( aEvent, aModel );

      mState.setFirstVisibleRow( MonitorState.MODEL_MAIN, aEvent.getFirstVisibleRowAfter() );
    }


    /**
     * CallBack:
     * Page Up/Down, Top, Bottom in detail sub-window
     */
    public void
    onNavigateDetail( Event oEvent )
    {
      // setup state-javabean
      mState = ensureBeanSetup();

      TableNavigationEvent aEvent = (TableNavigationEvent)oEvent;

      SherlokTable aModel = (SherlokTable)mState.getDetailModel();

      doNavigate( aEvent, aModel );

      mState.setFirstVisibleRow( MonitorState.MODEL_DETAIL, aEvent.getFirstVisibleRowAfter() );
    }


    /**
     * CallBack:
     * Perform navigation operation for given table model
     * @param aEvent
     * @param aModel
     */
    private void
    doNavigate( TableNavigationEvent aEvent, SherlokTable aModel )
    {
      // These strings must match the navigation types sent by the table events. Unknown types are
      // ignored.
      if( aEvent.getNavigationType().compareTo( "pageDown" ) == 0 ) {
        aModel.pageDown();
      }
      else if( aEvent.getNavigationType().compareTo( "pageUp" ) == 0 ) {
        aModel.pageUp();
      }
      else if( aEvent.getNavigationType().compareTo( "bottom" ) == 0 ) {
        aModel.bottom();
      }
      else if( aEvent.getNavigationType().compareTo( "top" ) == 0 ) {
        aModel.top();
      }
    }


    /**
     * CallBack:
     * keycolumn clicked - change content of application
     */
    public void
    onDetailLink( Event oEvent )
    {
    }

    public void
    onDetailSelect( Event oEvent )
    {
      TableCellClickEvent aEvent = (TableCellClickEvent)oEvent;

      // The event's row index is 1-based, while the page rows in SherlokTable are 0-based.
      int aRow = aEvent.getVisibleRowIndex()-1;

      // The main model is read from the state held before ensureBeanSetup() below.
      SherlokTable aModelMain = (SherlokTable)mState.getMainModel();

      String aRowID = aModelMain.getRowID( aRow );

      int aInxCol = aEvent.getVisibleColIndex();

      int aTableID = aModelMain.getDetailTableID( aInxCol );

      // setup state-javabean
      mState = ensureBeanSetup();

      mState.selectDetail( aTableID, aRowID );

      SherlokTable aModelDetail = (SherlokTable)mState.getDetailModel();

      // set detail info
      aModelDetail.setDetailInfo( aModelMain.getDetailInfo( aRow ) );
    }


    // ----------------------------------------------------------------


    /**
     * Create state-javabean or take from context OR session or both
     */
    private MonitorState
    ensureBeanSetup()
    {
      // Returns one MonitorState for both the component context and the session. The session copy
      // wins when both hold one, and it is stored under ContextName wherever that is missing. A
      // new state is created only when neither holds one.
      IPortalComponentRequest aRequest = (IPortalComponentRequest)getRequest();
      IPortalComponentContext aContext = aRequest.getComponentContext();
      IPortalComponentSession aSession = aRequest.getComponentSession();

      mState = null;
      Object aContextObj = aContext.getValue( MonitorState.ContextName );
      Object aSessionObj = aSession.getValue( MonitorState.ContextName );

      if ( aContextObj instanceof MonitorState ) {
        mState = (MonitorState)aContextObj;
      }
      else {
        aContextObj = null; // because cast failed
      }
      if ( aSessionObj instanceof MonitorState ) {
        mState = (MonitorState)aSessionObj;
      }
      else {
        aSessionObj = null; // because cast failed
      }

      if ( mState == null ) {
        mState = new MonitorState();
      }

      if ( aContextObj == null ) {
        aContext.putValue( MonitorState.ContextName, mState );
      }
      if ( aSessionObj == null ) {
        aSession.putValue( MonitorState.ContextName, mState );
      }

      // Refreshed on every call, because the resource path comes from the current request.
      mState.setResourcePath( aRequest.getWebResourcePath() );

      return mState;
    }
  }
}
