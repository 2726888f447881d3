package com.miritec.android.ui.family;

/**
 * Members drawn together under one pin of the map (a cluster); FamilyMemberDrawable takes it
 * with the member it draws.
 */
public class FamilyMemberHolder {
}
