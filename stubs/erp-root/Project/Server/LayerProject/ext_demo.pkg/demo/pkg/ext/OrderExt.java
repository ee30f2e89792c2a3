package demo.pkg.ext;

import demo.pkg.PkgOrder;

public class OrderExt extends PkgOrder {
}
