package com.quarevo.app;

/** SKELETON */
public class TodoActivity extends SetPage {
}
