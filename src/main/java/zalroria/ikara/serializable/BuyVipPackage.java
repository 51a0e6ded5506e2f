package zalroria.ikara.serializable;

import java.io.Serializable;

@SuppressWarnings("serial")
public class BuyVipPackage implements Serializable {
public String name;
public int dayToExtend;
public BuyVipPackage(String name, int dayToExtend){
	this.name=name;
	this.dayToExtend= dayToExtend;
}
}
