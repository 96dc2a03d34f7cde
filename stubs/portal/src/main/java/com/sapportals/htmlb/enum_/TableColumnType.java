package com.sapportals.htmlb.enum_;

/** Stand-in for the HTMLB column type: a LINK column posts its cell-click handler. */
public enum TableColumnType { LINK }
