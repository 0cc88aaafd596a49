package com.dorrobex.openfile;

public final class R {
	private R() {
	}
}
