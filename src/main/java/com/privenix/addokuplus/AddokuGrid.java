/*
 * Records which group each of the 81 cells belongs to, plus a colour and a result per group. A
 * cell's group is stored negated to mark it as its group's first cell, so GroupOfCell strips the
 * sign and GetTotalString shows the total only on that cell. NextCell steps between cells on the
 * 9x9 board.
 */
package com.privenix.addokuplus;

import android.app.Activity;

import java.io.Serializable;
import java.util.Arrays;

public class AddokuGrid extends Grid implements Serializable
{
    public static final long serialVersionUID=2L;
    public final static int NUMCOLOURS=8;
    
    public int []groupResult=new int[42];
    private byte []groupOfCell=new byte[82];    // +1 so indices go 1 to 81 (with 0 unused)
    public byte []groupColour=new byte[42];
    public int numGroups;
    
    public AddokuGrid(int gridNumber,int difficulty,int gridAdjust,Activity context) {
        super(gridNumber,difficulty,gridAdjust);
    }
    /**
     * Directions run clockwise from up, with 2 right, 4 down and 6 left; the result is 0 off the
     * board. For example, cell 9 with direction 2 gives p=8, then ++p=9 and 9%9==0, so it returns
     * 0.
     */
    public int NextCell(int p,int dwDir) {
        dwDir=dwDir%8;
        p--;
        if (dwDir>=1&&dwDir<=3)
            if ((++p)%9==0)
                return 0;
        if (dwDir>=5)
            if ((p)%9==0)
                return 0;
            else
                p--;
        if (dwDir==0||dwDir==1||dwDir==7)
            {p-=9;if (p<0) return 0;else return p+1;}
        if (dwDir==3||dwDir==4||dwDir==5)
            {p+=9;if (p>=81) return 0;else return p+1;}
        return p+1;
    }
    public boolean HasGroups() {return true;}
    
    public int GroupOfCell(int cell) {
        int group=groupOfCell[cell];
        return group<0?-group:group;
    }
    public void SetGroupOfCell(int cell,int group) {
        groupOfCell[cell]=(byte)group;
    }
    public void SetFirstInGroup(int group,int cell) {
        groupOfCell[cell]=(byte)-group;
    }
    /**
     * Zeroing also wipes the negative first-in-group marks.
     */
    public void ClearGroupOfCellInfo() {
        Arrays.fill(groupOfCell,(byte)0);
    }
    public int GetCellColour(int c) {return groupColour[GroupOfCell(c)];}
    
    public boolean IsFirstCellInGroup(int cell)
    {return groupOfCell[cell]<0;}
    /**
     * Cells that are not first in their group get a single space.
     */
    public String GetTotalString(int cell) {
        return groupOfCell[cell]<0?Integer.toString(groupResult[-groupOfCell[cell]]):" ";
    }

    public boolean isSugaku()
    {
        return false;
    }

    public int GroupOperator(int group)
    {
        return 0;
    }
}
