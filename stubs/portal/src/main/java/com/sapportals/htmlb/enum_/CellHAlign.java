package com.sapportals.htmlb.enum_;

/** Stand-in for the HTMLB horizontal cell alignment. */
public enum CellHAlign { RIGHT }
