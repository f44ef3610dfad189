/*
 * Builds the remote-control web page that the TV serves to the phone, as one HTML, CSS and
 * JavaScript template whose %%…%% markers html() fills in. The embedded script sends the session
 * token as parameter t on every /api call. It polls /api/etat every 2 s, skipping a tick while a
 * request younger than 7 s is still pending. From each answer it switches among the TV,
 * films/series, replay, personal-list and player views and redraws only when a JSON key changes.
 * The phone reloads when the reported page version differs from the injected VERSION.
 */
package com.quavolix.app.telecommande

import com.quavolix.app.i18n.Tr
import unnamed.StringUtils

/**
 * La page servie au téléphone.
 */
object PageTelecommande {

    // Modèle de la page : les marques %%…%% sont remplacées par html().
    // Les textes lui arrivent déjà traduits.
    private const val MODELE = """<!doctype html><html lang="%%LANG%%"><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1"><title>%%TITRE%%</title>
<style>
:root{color-scheme:dark;--fond:#0b1020;--encre:#eef2ff;--doux:#9aa8c9;--carte:rgba(255,255,255,.065);--carte2:rgba(255,255,255,.12);--trait:rgba(255,255,255,.13);--accent:#4f8bff;--accent2:#8b5cf6;--ok:#2ee59d;--nav:rgba(16,23,46,.86);--ombre:0 10px 28px rgba(0,0,0,.34);--doux2:rgba(79,139,255,.2)}
*{box-sizing:border-box;-webkit-tap-highlight-color:transparent}
body{margin:0;font-family:system-ui,-apple-system,"Segoe UI",Roboto,sans-serif;color:var(--encre);min-height:100vh;background:radial-gradient(900px 480px at 8% -8%,rgba(79,139,255,.30),transparent 60%),radial-gradient(800px 460px at 108% 2%,rgba(139,92,246,.26),transparent 60%),var(--fond);background-attachment:fixed}
button{font-family:inherit;transition:transform .12s ease,opacity .12s ease}button:active{transform:scale(.97)}
header{position:sticky;top:0;z-index:4;padding:12px 18px 10px;background:linear-gradient(var(--fond) 55%,transparent);backdrop-filter:blur(12px);-webkit-backdrop-filter:blur(12px)}
.marque{display:flex;align-items:center;gap:9px;font-weight:800;font-size:15px;letter-spacing:.2px}
.marque i{width:28px;height:28px;border-radius:10px;background:linear-gradient(135deg,var(--accent),var(--accent2));display:flex;align-items:center;justify-content:center;box-shadow:0 4px 14px rgba(79,139,255,.45)}
.marque i svg{width:13px;height:13px;fill:#fff;margin-left:2px}
.marque em{font-style:normal;color:var(--accent)}
#encours{font-size:11px;letter-spacing:.16em;text-transform:uppercase;color:var(--doux);margin-top:12px;font-weight:700}
#nom{font-size:23px;font-weight:800;line-height:1.15;margin:3px 0 0;white-space:nowrap;overflow:hidden;text-overflow:ellipsis}
select,input[type=search]{width:100%;font-size:16px;padding:14px 16px;border:1px solid var(--trait);border-radius:16px;background:var(--carte);color:var(--encre);outline:0}
select:focus,input[type=search]:focus{border-color:var(--accent);box-shadow:0 0 0 3px var(--doux2)}
.barre{display:flex;gap:10px;margin:10px 0}
.barre button{flex:1;font-size:16px;font-weight:700;padding:15px 10px;border:0;border-radius:16px;color:#fff;background:linear-gradient(135deg,var(--accent),var(--accent2));box-shadow:0 8px 20px rgba(79,139,255,.32)}
.barre button.sec{background:var(--carte);color:var(--encre);border:1px solid var(--trait);box-shadow:none}
main{padding:6px 16px 0}.ecr{display:none}
nav{position:fixed;left:10px;right:10px;bottom:calc(10px + env(safe-area-inset-bottom));z-index:6;display:flex;gap:2px;padding:5px;background:var(--nav);backdrop-filter:blur(18px);-webkit-backdrop-filter:blur(18px);border:1px solid var(--trait);border-radius:24px;box-shadow:var(--ombre)}
nav button{flex:1;min-width:0;display:flex;flex-direction:row;align-items:center;justify-content:center;gap:7px;padding:13px 0;border:0;border-radius:19px;background:transparent;color:var(--doux);font-size:13px;font-weight:800;white-space:nowrap;overflow:hidden;transition:flex .2s ease}
nav button span{display:none}nav button.on{flex:3;padding:13px 6px}nav button.on span{display:inline}
nav svg{width:22px;height:22px;fill:none;stroke:currentColor;stroke-width:1.8;stroke-linecap:round;stroke-linejoin:round}
nav button.on{color:#fff;background:linear-gradient(135deg,var(--accent),var(--accent2));box-shadow:0 6px 16px rgba(79,139,255,.4)}
li.ch{display:flex;align-items:center;gap:13px;padding:11px 13px}
.logo{flex:none;width:56px;height:56px;border-radius:15px;background:var(--carte2);display:flex;align-items:center;justify-content:center;overflow:hidden;font-weight:800;font-size:21px;color:var(--accent)}
.logo img{width:100%;height:100%;object-fit:contain;padding:5px;display:block}
.txt{flex:1;min-width:0}.txt b{display:block;font-size:16px;white-space:nowrap;overflow:hidden;text-overflow:ellipsis}
.txt .pg{display:block;font-size:14px;font-weight:400;color:var(--doux);white-space:nowrap;overflow:hidden;text-overflow:ellipsis;margin-top:2px}
.txt small{display:block;font-size:12px;font-weight:400;color:var(--doux)}
.mini{height:4px;border-radius:2px;background:var(--trait);margin-top:7px}.mini i{display:block;height:4px;border-radius:2px;background:linear-gradient(90deg,var(--accent),var(--accent2))}
.telec{display:flex;align-items:center;gap:16px;margin:12px 0 6px}.telec .pad{flex:1;margin:0;max-width:320px}
.volbox{flex:none;width:96px;display:flex;flex-direction:column;align-items:center;gap:9px;padding:14px 8px;margin-left:auto;border:1px solid var(--trait);border-radius:28px;background:var(--carte);box-shadow:var(--ombre)}
.volbox button{width:64px;height:64px;border-radius:50%;border:1px solid var(--trait);background:var(--carte2);color:var(--encre);font-size:28px;font-weight:800}
.volbox .niv{font-size:14px;font-weight:800;color:var(--doux);text-align:center}
.volbox .muet{width:68px;height:40px;border-radius:20px;font-size:13px}.volbox .muet.on{background:linear-gradient(135deg,var(--accent),var(--accent2));color:#fff;border:0}
.pad{display:grid;grid-template-columns:repeat(3,minmax(0,1fr));gap:12px;max-width:300px;margin:12px auto 6px}
.pad button{aspect-ratio:1;font-size:22px;font-weight:800;border:1px solid var(--trait);border-radius:50%;background:var(--carte);color:var(--encre);box-shadow:var(--ombre)}
.pad button.ok{background:linear-gradient(135deg,var(--accent),var(--accent2));border:0;color:#fff;font-size:19px;box-shadow:0 8px 22px rgba(79,139,255,.45)}.pad button.pt{font-size:14px;border-radius:22px;aspect-ratio:auto;height:100%;align-self:center;padding:14px 0}
ul{list-style:none;margin:0;padding:8px 0 110px}
li{padding:13px 14px;margin:9px 0;border:1px solid var(--trait);border-radius:18px;background:var(--carte);font-size:17px;box-shadow:var(--ombre)}
li.actif{background:linear-gradient(135deg,rgba(79,139,255,.26),rgba(139,92,246,.2));border-color:var(--accent);font-weight:700}
#plus,#plusK{display:block;margin:6px auto 120px;font-size:16px;font-weight:700;padding:13px 26px;border-radius:999px;border:1px solid var(--accent);background:transparent;color:var(--accent)}
#perdue{display:none;background:#c4283f;color:#fff;padding:11px 16px;font-size:15px;font-weight:600}
h2{font-size:12px;text-transform:uppercase;letter-spacing:.16em;color:var(--doux);margin:26px 0 10px;font-weight:800}
.choix,.large{display:block;width:100%;text-align:left;font-size:16px;padding:14px 16px;margin:7px 0;border:1px solid var(--trait);border-radius:16px;background:var(--carte);color:var(--encre)}
.choix.on{background:linear-gradient(135deg,rgba(79,139,255,.26),rgba(139,92,246,.2));border-color:var(--accent);font-weight:700}
.puces{display:flex;flex-wrap:wrap;gap:9px;margin:7px 0}.puces .choix{width:auto;margin:0;border-radius:999px;padding:11px 18px}
.bande{display:flex;align-items:center;gap:12px;margin:8px 0;font-size:16px}.bande span:first-child{flex:1}
.bande button{width:68px;font-size:24px;padding:11px;border:1px solid var(--trait);border-radius:16px;background:var(--carte);color:var(--encre)}
.gain{min-width:96px;text-align:center;font-weight:800}
.note{font-size:14px;color:var(--doux);margin:8px 0;line-height:1.4}
.carte{background:var(--carte);border:1px solid var(--trait);border-radius:20px;padding:15px;margin:12px 0;box-shadow:var(--ombre)}
.carte .t{font-size:19px;font-weight:800}.carte .s{font-size:14px;color:var(--doux);margin-top:3px}
.piste{height:6px;border-radius:3px;background:var(--trait);margin:14px 0 6px}.piste i{display:block;height:6px;border-radius:3px;background:linear-gradient(90deg,var(--accent),var(--accent2));width:0}
.tps{display:flex;justify-content:space-between;font-size:13px;color:var(--doux)}
.prog{padding:11px 13px;margin:6px 0;border:1px solid var(--trait);border-radius:14px;background:var(--carte);font-size:15px}.prog.cour{background:linear-gradient(135deg,rgba(79,139,255,.26),rgba(139,92,246,.2));border-color:var(--accent);font-weight:700}
.prog small{display:block;color:var(--doux);font-weight:400}
.grille{display:grid;grid-template-columns:repeat(2,minmax(0,1fr));gap:13px;padding:8px 0 24px}
@media (min-width:560px){.grille{grid-template-columns:repeat(4,minmax(0,1fr))}}
.cart{position:relative;border-radius:18px;overflow:hidden;background:var(--carte2);border:1px solid var(--trait);aspect-ratio:2/3;cursor:pointer;box-shadow:var(--ombre)}
.cart img{width:100%;height:100%;object-fit:cover;display:block}
.cart .vide{display:flex;align-items:center;justify-content:center;padding:12px;text-align:center;font-weight:800;height:100%;font-size:15px;color:var(--accent)}
.cart .bas{position:absolute;left:0;right:0;bottom:0;padding:34px 10px 10px;background:linear-gradient(transparent,rgba(5,8,20,.9));color:#fff}
.cart .bas b{display:block;font-size:14px;line-height:1.2;max-height:2.4em;overflow:hidden}
.cart .bas small{font-size:12px;opacity:.85}
.cart .pastille{position:absolute;top:9px;right:9px;background:linear-gradient(135deg,var(--accent),var(--accent2));color:#fff;border-radius:999px;padding:3px 10px;font-size:12px;font-weight:800}
#sentinelle{height:1px}
.seg{display:flex;gap:4px;padding:4px;margin:8px 0 6px;background:var(--carte);border:1px solid var(--trait);border-radius:18px}
.seg button{flex:1;border:0;border-radius:14px;background:transparent;color:var(--doux);font-size:15px;font-weight:800;padding:12px 6px}
.seg button.on{color:#fff;background:linear-gradient(135deg,var(--accent),var(--accent2));box-shadow:0 6px 16px rgba(79,139,255,.38)}
.fiche{position:fixed;top:0;left:0;right:0;bottom:0;z-index:10;background:var(--fond);overflow-y:auto}
.fiche .haut{position:relative;height:320px;background:var(--carte2);overflow:hidden}
.fiche .fond{position:absolute;top:-30px;left:-30px;right:-30px;bottom:-30px;background-size:cover;background-position:center;filter:blur(26px) brightness(.55)}
.fiche .haut:after{content:"";position:absolute;left:0;right:0;bottom:0;height:90px;background:linear-gradient(transparent,var(--fond))}
.fiche .aff{position:absolute;left:50%;bottom:20px;transform:translateX(-50%);height:250px;aspect-ratio:2/3;border-radius:16px;box-shadow:0 12px 34px rgba(0,0,0,.55);object-fit:cover;background:var(--carte);z-index:1}
.retour{position:absolute;top:14px;left:14px;z-index:2;background:rgba(10,14,30,.62);color:#fff;border:0;border-radius:999px;padding:11px 19px;font-size:15px;font-weight:700;backdrop-filter:blur(8px);-webkit-backdrop-filter:blur(8px)}
.fiche .corps{padding:12px 18px 90px}
.fiche h1{font-size:25px;margin:0 0 6px;line-height:1.15}
.fiche .meta{font-size:14px;color:var(--doux);margin-bottom:12px}
.fiche .resume{font-size:15px;line-height:1.5;margin:10px 0 16px;max-height:7.5em;overflow:hidden}
.fiche .resume.ouvert{max-height:none}
.fiche .play{display:block;width:100%;font-size:18px;font-weight:800;padding:17px;border:0;border-radius:18px;background:linear-gradient(135deg,var(--accent),var(--accent2));color:#fff;margin:9px 0;box-shadow:0 10px 26px rgba(79,139,255,.4)}
.fiche .play.sec{background:var(--carte);color:var(--encre);border:1px solid var(--trait);font-size:16px;padding:14px;box-shadow:none}
.chips{display:flex;gap:9px;overflow-x:auto;padding:4px 0 10px}.chips button{flex:none;font-size:15px;padding:10px 18px;border-radius:999px;border:1px solid var(--trait);background:var(--carte);color:var(--encre)}
.chips button.on{background:linear-gradient(135deg,var(--accent),var(--accent2));border:0;color:#fff;font-weight:800}
.ep{display:flex;align-items:center;gap:10px;padding:14px 14px;margin:7px 0;border:1px solid var(--trait);border-radius:16px;background:var(--carte);font-size:15px}
.ep span:first-child{flex:1}.ep .etat{color:var(--doux);font-size:13px;white-space:nowrap}
.ep.vu{opacity:.55}
.epchoix{display:flex;gap:9px;margin:-2px 0 8px}.epchoix button{flex:1;font-size:15px;font-weight:800;padding:12px;border-radius:14px;border:1px solid var(--accent);background:transparent;color:var(--accent)}
%%LOOKCSS%%
pre{white-space:pre-wrap;word-break:break-word;background:var(--carte);border:1px solid var(--trait);border-radius:16px;padding:12px;font-size:13px}
</style>
</head><body class="%%LOOKCLASSE%%">
<div id="perdue"></div>
<header><div class="marque"><i><svg viewBox="0 0 24 24"><path d="M6 4l14 8-14 8z"/></svg></i><span>%%MARQUE_A%%<em>%%MARQUE_B%%</em></span></div><div id="encours"></div><div id="nom">…</div></header>
<main>
<div id="pTv" class="ecr"><div class="barre" id="zap"><button id="prec"></button><button id="suiv"></button></div><select id="liste"></select><div style="height:8px"></div><input id="q" type="search">
<ul id="chaines"></ul><button id="plus"></button></div>
<div id="pK" class="ecr"><input id="qK" type="search"><div style="height:8px"></div><select id="rayon"></select><select id="langue" style="display:none;margin-top:8px"></select><div id="noteK" class="note"></div><div id="grille" class="grille"></div><button id="plusK"></button><div id="sentinelle"></div></div>
<div id="pR" class="ecr"><div id="repMain" style="padding-bottom:110px"></div></div>
<div id="pP" class="ecr" style="padding-bottom:110px"><div class="seg"><button id="sFav"></button><button id="sHist"></button></div><div id="persoMain"></div></div>
<div id="pL" class="ecr" style="padding-bottom:110px"><h2 id="telecom"></h2><div class="telec"><div class="pad" id="pad"></div><div class="volbox" id="volBox"></div></div><div id="lecMain"></div><div id="lecEpg"></div><div id="lecInfos"></div></div>
</main>
<nav><button id="nTv"><svg viewBox="0 0 24 24"><rect x="3" y="7" width="18" height="12" rx="2.5"/><path d="M9 3.5l3 3.5 3-3.5"/></svg><span id="lTv"></span></button><button id="nFilms"><svg viewBox="0 0 24 24"><rect x="3.5" y="4" width="17" height="16" rx="2.5"/><path d="M3.5 9h17M3.5 15h17M8 4v16M16 4v16"/></svg><span id="lFilms"></span></button><button id="nSeries"><svg viewBox="0 0 24 24"><rect x="4" y="9" width="16" height="11" rx="2.5"/><path d="M7 6h10M9.5 3h5"/></svg><span id="lSeries"></span></button><button id="nReplay"><svg viewBox="0 0 24 24"><path d="M5 12a7 7 0 1 0 2.2-5.1"/><path d="M5 4.5v4h4"/><path d="M10.5 9.5v5l4-2.5z"/></svg><span id="lReplay"></span></button><button id="nFav"><svg viewBox="0 0 24 24"><path d="M12 20s-7-4.4-7-10a4.2 4.2 0 0 1 7-3 4.2 4.2 0 0 1 7 3c0 5.6-7 10-7 10z"/></svg><span id="lFav"></span></button><button id="nHist"><svg viewBox="0 0 24 24"><circle cx="12" cy="12" r="8.5"/><path d="M12 7.5V12l3 2"/></svg><span id="lHist"></span></button><button id="nLect"><svg viewBox="0 0 24 24"><rect x="7" y="2.5" width="10" height="19" rx="3.5"/><circle cx="12" cy="8" r="1.7"/><path d="M10 13h4M10 16.5h4"/></svg><span id="lLect"></span></button></nav>


<div id="fiche" class="fiche" style="display:none"><div class="haut"><div class="fond" id="fFond"></div><img class="aff" id="fAff" alt=""><button class="retour" id="fRetour"></button></div><div class="corps" id="fCorps"></div></div>
<script>
var T="%%JETON%%",PV="%%VERSION%%",L=%%TEXTES%%;
var version="",debut=0,total=0,requete="",pertes=0,chaineId="",delai=null,vue="",lect=null,derniere="",tic=0,ecran="",repCle="";
function g(i){return document.getElementById(i);}
function el(tag,txt,fn,cls){var e=document.createElement(tag);if(txt!==undefined&&txt!==null)e.textContent=txt;if(fn)e.onclick=fn;if(cls)e.className=cls;return e;}
function api(chemin,params,post,delai){
  var q="t="+encodeURIComponent(T);
  for(var k in params){q+="&"+k+"="+encodeURIComponent(params[k]);}
  var opts=post?{method:"POST",headers:{"Content-Type":"application/x-www-form-urlencoded"},body:q}:{};
  /* 2.81.2 : une demande qui ne reçoit rien (téléphone réveillé, Wi-Fi qui reprend) est coupée après 6 s au lieu de rester pendue. */
  var ctl=window.AbortController?new AbortController():null,fin=ctl?setTimeout(function(){ctl.abort();},delai||6000):null;
  if(ctl){opts.signal=ctl.signal;}
  return fetch(post?chemin:chemin+"?"+q,opts).then(function(r){return r.json().then(function(j){j.http=r.status;return j;});}).then(function(j){clearTimeout(fin);return j;},function(e){clearTimeout(fin);throw e;});
}
function montrer(){
  var items=g("chaines").children;
  for(var i=0;i<items.length;i++){items[i].className=(items[i].getAttribute("data-id")===chaineId)?"ch actif":"ch";}
}
function imgUrl(k,id){return "/api/pochette?t="+encodeURIComponent(T)+"&k="+k+"&id="+encodeURIComponent(id);}
function logo(k,c){
  var lg=el("div",null,null,"logo"),ini=function(){lg.textContent=(c.nom||"?").charAt(0).toUpperCase();};
  if(c.logo){var im=el("img");im.loading="lazy";im.alt="";im.src=imgUrl(k,c.id);im.onerror=function(){im.remove();ini();};lg.appendChild(im);}else{ini();}
  return lg;
}
function remplir(li,c){
  var tx=li.querySelector(".txt");tx.innerHTML="";tx.appendChild(el("b",c.nom));
  if(c.programme){
    tx.appendChild(el("span",c.programme,null,"pg"));
    if(c.horaire){tx.appendChild(el("small",c.horaire));}
    var m=el("div",null,null,"mini"),i=el("i");i.style.width=Math.max(0,Math.min(100,c.progression||0))+"%";m.appendChild(i);tx.appendChild(m);
  }
}
function ajouter(liste){
  var ul=g("chaines");
  liste.forEach(function(c){
    var li=el("li",null,function(){chaineId=c.id;montrer();api("/api/zap",{id:c.id},true).then(poll);},"ch");li.setAttribute("data-id",c.id);
    li.appendChild(logo("tv",c));li.appendChild(el("div",null,null,"txt"));remplir(li,c);
    ul.appendChild(li);
  });
  montrer();
}
function majChaines(){
  var n=Math.min(300,debut);if(n<=0)return;
  api("/api/chaines",{q:requete,debut:0,n:n}).then(function(j){
    if(!j.ok||vue!=="tv")return;
    var items=g("chaines").children;
    j.chaines.forEach(function(c,i){var li=items[i];if(li&&li.getAttribute("data-id")===c.id){remplir(li,c);}});
  });
}
function chaines(depart){
  if(depart){debut=0;g("chaines").innerHTML="";}
  api("/api/chaines",{q:requete,debut:debut,n:100}).then(function(j){
    if(!j.ok)return;
    total=j.total;ajouter(j.chaines);debut=j.debut+j.chaines.length;
    g("plus").style.display=debut<total?"block":"none";
    if(total===0&&depart){var li=document.createElement("li");li.textContent=L.aucune;g("chaines").appendChild(li);}
  });
}
function listes(courante){
  api("/api/listes",{}).then(function(j){
    if(!j.ok)return;var s=g("liste");s.innerHTML="";
    j.listes.forEach(function(l){var o=document.createElement("option");o.value=l.id;o.textContent=(l.protegee?"🔒  ":"")+l.nom;o.setAttribute("data-protegee",l.protegee?"1":"0");s.appendChild(o);});
    s.value=courante;
  });
}
function section(titre){var d=el("div");d.appendChild(el("h2",titre));return d;}
function choix(parent,txt,on,fn){parent.appendChild(el("button",(on?"✓  ":"")+txt,fn,on?"choix on":"choix"));}
function duree(ms){var s=Math.max(0,Math.floor(ms/1000)),h=Math.floor(s/3600),m=Math.floor(s%3600/60),x=s%60;return (h>0?h+":"+(m<10?"0":"")+m:m)+":"+(x<10?"0":"")+x;}
function cmd(action,params){return api("/api/lecteur/"+action,params||{},true).then(function(){lecteur(true);});}
function lecteur(force){
  api("/api/lecteur",{}).then(function(j){
    if(!j.ok)return;
    var copie=JSON.parse(JSON.stringify(j));copie.position=0;copie.http=0;
    var cle=JSON.stringify(copie);lect=j;majTemps();
    if(cle===derniere&&!force)return;
    derniere=cle;dessiner();
  });
}
function majTemps(){
  var j=lect;if(!j||j.type!=="vod"||!g("tpsPos"))return;
  g("tpsPos").textContent=duree(j.position);g("tpsDur").textContent=j.duree>0?duree(j.duree):"--:--";
  g("barrePos").style.width=(j.duree>0?Math.min(100,Math.round(1000*j.position/j.duree)/10):0)+"%";
}
function sectionSon(j){
  var s=section(L.son),pr=el("div",null,null,"puces");
  choix(pr,L.desactive,!j.son.actif,function(){cmd("son",{on:0});});
  j.son.presets.forEach(function(p){choix(pr,p.nom,j.son.actif&&j.son.preset===p.id,function(){cmd("son",{preset:p.id});});});
  s.appendChild(pr);
  if(j.son.probleme){s.appendChild(el("div",j.son.probleme,null,"note"));}
  return s;
}
function sectionVolume(j){
  var s=section(L.volume),r=el("div",null,null,"bande");
  r.appendChild(el("button","−",function(){cmd("volume",{delta:-1});}));
  r.appendChild(el("span",j.volume.muet?L.muet:(j.volume.connu===false?"":j.volume.niveau+" / "+j.volume.max),null,"gain"));
  r.appendChild(el("button","+",function(){cmd("volume",{delta:1});}));
  s.appendChild(r);
  choix(s,L.muet,j.volume.muet,function(){cmd("volume",{muet:1});});
  return s;
}
function sectionPistes(j){
  var f=document.createDocumentFragment(),s=section(L.audio);
  if(!j.audio.length){s.appendChild(el("div",L.aucuneAudio,null,"note"));}
  j.audio.forEach(function(p){choix(s,p.nom,p.choisie,function(){cmd("audio",{id:p.index});});});
  f.appendChild(s);
  s=section(L.sous);
  if(!j.soustitres.length){s.appendChild(el("div",L.aucuneSous,null,"note"));}
  else{
    var aucun=!j.soustitres.some(function(p){return p.choisie;});
    choix(s,L.desactives,aucun,function(){cmd("soustitres",{id:-1});});
    j.soustitres.forEach(function(p){choix(s,p.nom,p.choisie,function(){cmd("soustitres",{id:p.index});});});
  }
  f.appendChild(s);
  return f;
}
function majVolume(j){
  var b=g("volBox"),v=j.volume;b.innerHTML="";
  b.appendChild(el("button","+",function(){cmd("volume",{delta:1});}));
  b.appendChild(el("div",v.muet?L.muet:(v.connu===false?"":v.niveau+"/"+v.max),null,"niv"));
  b.appendChild(el("button","−",function(){cmd("volume",{delta:-1});}));
  b.appendChild(el("button",L.muet,function(){cmd("volume",{muet:1});},v.muet?"muet on":"muet"));
}
function dessiner(){
  var j=lect,m=g("lecMain"),s,b;m.innerHTML="";majVolume(j);
  if(j.type==="rien"){
    m.appendChild(el("div",L.aucuneLecture,null,"note"));
    m.appendChild(sectionSon(j));return;
  }
  if(j.type==="vod"){
    var c=el("div",null,null,"carte");c.appendChild(el("div",j.titre,null,"t"));
    if(j.sousTitre){c.appendChild(el("div",j.sousTitre,null,"s"));}
    var p=el("div",null,null,"piste");p.appendChild(el("i"));p.firstChild.id="barrePos";c.appendChild(p);
    var t=el("div",null,null,"tps");t.appendChild(el("span"));t.appendChild(el("span"));t.firstChild.id="tpsPos";t.lastChild.id="tpsDur";c.appendChild(t);
    m.appendChild(c);
    b=el("div",null,null,"barre");
    [-30,-10,10,30].forEach(function(d){b.appendChild(el("button",(d>0?"+":"−")+Math.abs(d)+" s",function(){cmd("saut",{delta:d});},"sec"));});
    m.appendChild(b);
    if(!j.peutSauter){m.appendChild(el("div",L.sautImpossible,null,"note"));}
    b=el("div",null,null,"barre");
    b.appendChild(el("button",j.pause?L.lire:L.pause,function(){cmd("pause");}));
    b.appendChild(el("button",L.stop,function(){cmd("stop");},"sec"));
    if(j.suivant){b.appendChild(el("button",j.suivant,function(){cmd("suivant");},"sec"));}
    m.appendChild(b);
    m.appendChild(el("button",j.remplir?L.formatR:L.formatA,function(){cmd("format");},"large"));
    m.appendChild(sectionPistes(j));m.appendChild(sectionSon(j));
    majTemps();return;
  }
  if(j.replay){m.appendChild(el("div",L.replay,null,"note"));}
  b=el("div",null,null,"barre");
  b.appendChild(el("button",j.pause?L.lire:L.pause,function(){cmd("pause");}));
  if(j.debut){b.appendChild(el("button",L.debut,function(){cmd("debut");},"sec"));}
  m.appendChild(b);
  m.appendChild(el("button",j.remplir?L.formatR:L.formatA,function(){cmd("format");},"large"));
  if(!j.pleinEcran){m.appendChild(el("div",L.formatNote,null,"note"));}
  m.appendChild(sectionPistes(j));m.appendChild(sectionSon(j));
  s=section(L.veille);
  choix(s,L.veilleOff,j.veilleTexte==="",function(){cmd("veille",{minutes:0});});
  j.veilleChoix.forEach(function(c){choix(s,c.nom,false,function(){cmd("veille",{minutes:c.min});});});
  if(j.veilleTexte){s.appendChild(el("div",j.veilleTexte,null,"note"));}
  m.appendChild(s);
  
}
function epg(){
  var e=g("lecEpg");
  if(ecran!=="tv"){e.innerHTML="";return;}
  api("/api/epg",{}).then(function(j){
    if(!j.ok)return;e.innerHTML="";e.appendChild(el("h2",L.epg));
    if(!j.programmes.length){e.appendChild(el("div",L.epgVide,null,"note"));return;}
    j.programmes.forEach(function(p){var d=el("div",null,null,p.courant?"prog cour":"prog");d.appendChild(el("small",p.horaire));d.appendChild(document.createTextNode(p.titre));e.appendChild(d);});
  });
}
function infos(){
  var e=g("lecInfos");
  if(ecran!=="tv"&&ecran!=="vod"){e.innerHTML="";return;}
  api("/api/infos",{}).then(function(j){
    if(!j.ok)return;e.innerHTML="";e.appendChild(el("h2",L.infos));
    e.appendChild(el("pre",j.texte));e.appendChild(el("button",L.actualiser,infos,"large"));
  });
}
var kind="",cleK="",ficheId="",ficheType="",ficheCle="",ficheTimer=null,ouvertEp="",recherche=false,rDelai=null,encore=false,charge=false,plusEnCours=false;
function pochetteUrl(id){return imgUrl(kind,id);}
function carte(c,type){
  var t=type||kind;
  var d=el("div",null,function(){ouvrirFiche(c,t);},"cart");
  var vide=function(){var v=el("div",(c.titre||"?").charAt(0).toUpperCase(),null,"vide");v.style.fontSize="44px";d.insertBefore(v,d.firstChild);};
  if(c.pochette){var im=el("img");im.loading="lazy";im.alt="";im.src=imgUrl(t,c.id);im.onerror=function(){im.remove();vide();};d.appendChild(im);}else{vide();}
  var b=el("div",null,null,"bas");b.appendChild(el("b",c.titre));if(c.detail){b.appendChild(el("small",c.detail));}d.appendChild(b);
  if(c.note){d.appendChild(el("span",c.note,null,"pastille"));}
  return d;
}
function grille(cartes){var gr=g("grille");gr.innerHTML="";cartes.forEach(function(c){gr.appendChild(carte(c));});}
function catalogue(force){
  if(kind==="")return;
  var k=kind;
  api("/api/catalogue",{k:k}).then(function(j){
    if(!j.ok||k!==kind)return;
    var cle=JSON.stringify([j.rayon,j.rayons,j.langue,j.langues,j.encore,j.charge,j.cartes.map(function(c){return c.id+c.note;})]);
    if(cle===cleK&&!force)return;cleK=cle;encore=j.encore;charge=j.charge;
    var s=g("rayon");s.innerHTML="";
    j.rayons.forEach(function(r,i){var o=document.createElement("option");o.value=String(i);o.textContent=(r.protege?"🔒  ":"")+r.nom;s.appendChild(o);});
    s.value=String(j.rayon);
    var sl=g("langue");sl.innerHTML="";
    j.langues.forEach(function(l,i){var o=document.createElement("option");o.value=String(i);o.textContent=l;sl.appendChild(o);});
    sl.value=String(j.langue);sl.style.display=(j.langues.length>1&&!recherche)?"block":"none";
    if(recherche)return;
    grille(j.cartes);g("plusK").style.display=j.encore?"block":"none";
    g("noteK").textContent=j.cartes.length?"":(j.charge?(k==="films"?L.chargeFilms:L.chargeSeries):(k==="films"?L.aucunFilm:L.aucuneSerie));
  });
}
function plusK(){
  if(kind===""||recherche||!encore||charge||plusEnCours)return;
  plusEnCours=true;
  api("/api/catalogue/plus",{k:kind},true).then(function(){setTimeout(function(){plusEnCours=false;catalogue(true);},600);},function(){plusEnCours=false;});
}
var rechN=0;
function rechercher(){
  var q=g("qK").value.trim(),n=++rechN;
  if(q.length<2){recherche=false;g("rayon").style.display="block";catalogue(true);return;}
  recherche=true;g("rayon").style.display="none";g("langue").style.display="none";g("plusK").style.display="none";
  var k=kind;
  /* 2.81.3 : la première recherche d'un gros catalogue prend quelques secondes : on attend jusqu'à 60 s et on le dit ; un échec ne reste plus silencieux. */
  g("grille").innerHTML="";g("noteK").textContent=L.chargement;
  api("/api/recherche",{k:k,q:q},false,60000).then(function(j){
    if(n!==rechN||k!==kind||!recherche)return;
    if(!j.ok){g("noteK").textContent=L.aucunRes;return;}
    grille(j.cartes);g("noteK").textContent=j.cartes.length?"":L.aucunRes;
  }).catch(function(){if(n===rechN&&recherche){g("noteK").textContent=L.aucunRes;}});
}
function fermerFiche(){clearTimeout(ficheTimer);g("fiche").style.display="none";document.body.style.overflow="";ficheId="";}
function ouvrirFiche(c,type){
  ficheId=c.id;ficheType=type||kind;ficheCle="";ouvertEp="";
  g("fiche").style.display="block";g("fiche").scrollTop=0;document.body.style.overflow="hidden";
  if(c.pochette){var u=imgUrl(ficheType,c.id);g("fAff").style.display="block";g("fAff").src=u;g("fFond").style.backgroundImage="url('"+u+"')";}
  else{g("fAff").style.display="none";g("fFond").style.backgroundImage="none";}
  var corps=g("fCorps");corps.innerHTML="";corps.appendChild(el("h1",c.titre));if(c.detail){corps.appendChild(el("div",c.detail,null,"meta"));}
  var ouvre=function(){api("/api/ouvrir",{k:ficheType,id:c.id},true).then(function(){ficheTic();});};
  if(ecran==="vod"){api("/api/lecteur/stop",{},true).then(ouvre);}else{ouvre();}
}
function ficheTic(){
  clearTimeout(ficheTimer);
  if(g("fiche").style.display==="none")return;
  var id=ficheId,k=ficheType;
  api("/api/fiche",{k:k,id:id}).then(function(f){
    if(id!==ficheId||g("fiche").style.display==="none")return;
    var attend=!f.ok||f.attente||f.charge;
    if(f.ok&&!f.attente){dessinerFiche(f);}
    ficheTimer=setTimeout(ficheTic,attend?700:4000);
  }).catch(function(){ficheTimer=setTimeout(ficheTic,2000);});
}
function jouer(id,debut){
  api("/api/jouer",{k:ficheType,id:id,debut:debut},true).then(function(j){
    if(j.ok){fermerFiche();setTimeout(poll,700);}else{alert(L.echecLecture);}
  });
}
function dessinerFiche(f){
  var cle=JSON.stringify(f)+"|"+ouvertEp;if(cle===ficheCle)return;ficheCle=cle;
  var c=g("fCorps"),ch;c.innerHTML="";
  c.appendChild(el("h1",f.titre));
  var meta=[f.infos,f.note].filter(function(x){return x;}).join("   ");if(meta){c.appendChild(el("div",meta,null,"meta"));}
  var r=el("div",f.resume||(f.charge?L.resumeAttente:L.resumeIndispo),null,"resume");
  r.onclick=function(){r.className=r.className==="resume"?"resume ouvert":"resume";};c.appendChild(r);
  if(f.principal){
    c.appendChild(el("button",f.reprise?L.reprendre.replace("@@",f.reprise):L.lireF,function(){jouer(f.principal,0);},"play"));
    if(f.reprise){c.appendChild(el("button",L.depuisDebut,function(){jouer(f.principal,1);},"play sec"));}
  }
  if(f.type==="films"){
    if(f.versions.length>1){
      c.appendChild(el("h2",L.versions));ch=el("div",null,null,"chips");
      f.versions.forEach(function(v){ch.appendChild(el("button",v.nom+(v.reprise?"  ▶ "+v.reprise:""),function(){jouer(v.id,0);},v.id===f.principal?"on":""));});
      c.appendChild(ch);
    }
    return;
  }
  if(!f.saisons.length){c.appendChild(el("div",f.charge?L.chargeSeries:L.saisonsIndispo,null,"note"));return;}
  if(f.saisons.length>1){
    ch=el("div",null,null,"chips");
    f.saisons.forEach(function(s,i){ch.appendChild(el("button",s.nom,function(){api("/api/saison",{i:i},true).then(function(){ficheCle="";ficheTic();});},i===f.saison?"on":""));});
    c.appendChild(ch);
  }
  c.appendChild(el("h2",L.episodes));
  f.episodes.forEach(function(e){
    var d=el("div",null,function(){
      if(e.etat==="▶"){ouvertEp=(ouvertEp===e.id?"":e.id);dessinerFiche(f);}else{jouer(e.id,0);}
    },e.etat==="✓"?"ep vu":"ep");
    d.appendChild(el("span",e.titre));d.appendChild(el("span",[e.etat,e.duree].filter(function(x){return x;}).join("  "),null,"etat"));
    c.appendChild(d);
    if(ouvertEp===e.id){
      var o=el("div",null,null,"epchoix");
      o.appendChild(el("button",L.reprendreC,function(){jouer(e.id,0);}));
      o.appendChild(el("button",L.depuisDebut,function(){jouer(e.id,1);}));
      c.appendChild(o);
    }
  });
}
function afficher(v){
  var avant=vue;vue=v;
  g("pTv").style.display=v==="tv"?"block":"none";
  g("pK").style.display=(v==="films"||v==="series")?"block":"none";
  g("pR").style.display=v==="replay"?"block":"none";
  g("pL").style.display=v==="lecteur"?"block":"none";
  g("pP").style.display=v==="perso"?"block":"none";
  [["nTv","tv"],["nFilms","films"],["nSeries","series"],["nReplay","replay"],["nLect","lecteur"]].forEach(function(p){g(p[0]).className=p[1]===v?"on":"";});
  g("nFav").className=(v==="perso"&&persoMode==="fav")?"on":"";g("nHist").className=(v==="perso"&&persoMode==="hist")?"on":"";
  fermerFiche();
  if(v===avant)return;
  window.scrollTo(0,0);
  if(v==="films"||v==="series"){
    kind=v;cleK="";recherche=false;g("qK").value="";g("qK").placeholder=v==="films"?L.chercheFilm:L.chercheSerie;
    g("noteK").textContent=v==="films"?L.chargeFilms:L.chargeSeries;g("grille").innerHTML="";g("rayon").innerHTML="";g("rayon").style.display="block";g("langue").innerHTML="";g("langue").style.display="none";g("plusK").style.display="none";
    catalogue(true);
  }else{kind="";}
  if(v==="tv"){version="";}
  if(v==="replay"){repCle="";g("repMain").innerHTML="";g("repMain").appendChild(el("div",L.chargement,null,"note"));replay(true);}
  if(v==="lecteur"){derniere="";lecteur(true);epg();infos();}
  if(v==="perso"){persoCle="";persoMarque();g("persoMain").innerHTML="";g("persoMain").appendChild(el("div",L.chargement,null,"note"));perso(true);}
}
function aller(v){
  if(v==="lecteur"||v==="perso"||ecran===v){afficher(v);return;}
  afficher(v);
  var go=function(){api("/api/ecran",{cible:v},true).then(function(){setTimeout(poll,500);});};
  if(ecran==="vod"){api("/api/lecteur/stop",{},true).then(go);}else{go();}
}
function changerEcran(e){
  ecran=e;version="";derniere="";
  /* Ma liste et une fiche ouverte depuis elle gardent l'écran du téléphone quand la télé change de page. */
  if(vue==="perso"||g("fiche").style.display==="block"){return;}
  afficher((e==="tv"||e==="films"||e==="series"||e==="replay")?e:"lecteur");
}
function dessinerReplay(j){
  var m=g("repMain");m.innerHTML="";
  var choisir=function(i){api("/api/replay/canal",{i:i},true).then(function(){replay(true);});};
  if(!j.canaux.length){m.appendChild(el("div",j.charge?L.chargement:(j.erreur||L.aucuneChaineReplay),null,"note"));return;}
  if(j.canal<0){
    var ul=el("ul");
    j.canaux.forEach(function(c,i){
      var li=el("li",null,function(){choisir(i);},"ch"),tx=el("div",null,null,"txt");
      li.appendChild(logo("replay",c));tx.appendChild(el("b",c.nom));li.appendChild(tx);ul.appendChild(li);
    });
    m.appendChild(ul);return;
  }
  var sel=el("select");
  j.canaux.forEach(function(c,i){var o=document.createElement("option");o.value=String(i);o.textContent=c.nom;sel.appendChild(o);});
  sel.value=String(j.canal);sel.onchange=function(){choisir(sel.value);};m.appendChild(sel);
  var ch=el("div",null,null,"chips");
  j.jours.forEach(function(d,i){ch.appendChild(el("button",d,function(){api("/api/replay/jour",{i:i},true).then(function(){replay(true);});},i===j.jour?"on":""));});
  m.appendChild(ch);
  if(!j.emissions.length){m.appendChild(el("div",j.charge?L.chargement:(j.erreur||L.aucunReplay),null,"note"));return;}
  j.emissions.forEach(function(e){
    var d=el("div",null,function(){api("/api/replay/jouer",{id:e.id},true).then(function(r){if(r.ok){setTimeout(poll,700);}else{alert(L.echecLecture);}});},e.direct?"prog cour":"prog");
    d.appendChild(el("small",e.horaire+(e.duree?"  ·  "+e.duree:"")+(e.direct?"  ·  "+L.direct:"")));
    d.appendChild(document.createTextNode(e.titre));m.appendChild(d);
  });
}
function replay(force){
  api("/api/replay",{}).then(function(j){
    if(vue!=="replay"||!j.ok)return;
    var cle=JSON.stringify(j);if(cle===repCle&&!force)return;repCle=cle;dessinerReplay(j);
  });
}
function lookClasse(v){return v==="toon"?"look-toon":"look-mod";}
var persoMode="fav",persoCle="";
function persoMarque(){g("sFav").className=persoMode==="fav"?"on":"";g("sHist").className=persoMode==="hist"?"on":"";g("nFav").className=(vue==="perso"&&persoMode==="fav")?"on":"";g("nHist").className=(vue==="perso"&&persoMode==="hist")?"on":"";}
function ouvrirChaine(c){
  var go=function(){api("/api/chaine",{id:c.id},true).then(function(r){if(r.ok){ecran="tv";version="";afficher("tv");setTimeout(poll,700);}else{alert(L.echecLecture);}});};
  if(ecran==="vod"){api("/api/lecteur/stop",{},true).then(go);}else{go();}
}
function dessinerPerso(j){
  var m=g("persoMain");m.innerHTML="";
  if(!j.tv.length&&!j.films.length&&!j.series.length){m.appendChild(el("div",persoMode==="fav"?L.aucunFav:L.aucunHist,null,"note"));return;}
  if(j.tv.length){
    m.appendChild(el("h2",L.segTv));var ul=el("ul");
    j.tv.forEach(function(c){
      var li=el("li",null,function(){ouvrirChaine(c);},"ch"),tx=el("div",null,null,"txt");
      li.appendChild(logo("tv",c));tx.appendChild(el("b",c.nom));if(c.detail){tx.appendChild(el("small",c.detail));}li.appendChild(tx);ul.appendChild(li);
    });
    m.appendChild(ul);
  }
  [["films",j.films,L.segFilms],["series",j.series,L.segSeries]].forEach(function(s){
    if(!s[1].length)return;
    m.appendChild(el("h2",s[2]));var gr=el("div",null,null,"grille");
    s[1].forEach(function(c){gr.appendChild(carte(c,s[0]));});m.appendChild(gr);
  });
}
function perso(force){
  var mode=persoMode;
  api(mode==="fav"?"/api/favoris":"/api/historique",{}).then(function(j){
    if(vue!=="perso"||mode!==persoMode||!j.ok)return;
    var cle=mode+JSON.stringify(j);if(cle===persoCle&&!force)return;persoCle=cle;dessinerPerso(j);
  });
}
function construirePad(){
  var p=g("pad"),t=function(code,txt,cls){return el("button",txt,function(){api("/api/touche",{c:code},true);},cls||"");},v=function(){return el("div");};
  [t("menu",L.touchMenu,"pt"),t("haut","▲"),t("retour",L.touchRetour,"pt"),t("gauche","◀"),t("ok",L.touchOk,"ok"),t("droite","▶"),v(),t("bas","▼"),v()].forEach(function(e){p.appendChild(e);});
}
var pollDepuis=0;
function poll(force){
  var maintenant=Date.now();
  if(!force&&pollDepuis&&maintenant-pollDepuis<7000)return;
  pollDepuis=maintenant;
  api("/api/etat",{}).then(function(j){
    pollDepuis=0;
    if(j.http===403){g("perdue").textContent=L.perdueLongue;g("perdue").style.display="block";return;}
    pertes=0;g("perdue").style.display="none";
    if(!j.ok)return;
    if(j.page&&j.page!==PV){location.reload();return;}
    if(j.look){document.body.className=lookClasse(j.look);}
    if(j.ecran!==ecran){changerEcran(j.ecran);}
    g("nom").textContent=j.chaine||"%%MARQUE%%";
    if(ecran==="tv"){
      chaineId=j.chaineId;
      if(j.version!==version){version=j.version;listes(j.listeId);chaines(true);if(vue==="lecteur"){epg();infos();}}else{g("liste").value=j.listeId;montrer();}
    }
    tic++;
    if(kind!==""&&vue===kind&&!recherche){catalogue(false);}
    if(vue==="replay"){replay(false);}
    if(vue==="perso"&&tic%5===0){perso(false);}
    if(vue==="lecteur"){lecteur(false);if(tic%3===0){infos();}}
    if(vue==="tv"&&ecran==="tv"&&tic%15===0){majChaines();}
  }).catch(function(){
    pollDepuis=0;pertes++;if(pertes>=3){g("perdue").textContent=(pertes>=150?L.perdueLongue:L.perdue);g("perdue").style.display="block";}
  });
}
g("encours").textContent=L.encours;document.title=L.titre;
g("prec").textContent=L.prec;g("suiv").textContent=L.suiv;g("plus").textContent=L.plus;g("plusK").textContent=L.plus;g("q").placeholder=L.cherche;
g("lFav").textContent=L.segFav;g("lHist").textContent=L.segHist;g("sFav").textContent=L.segFav;g("sHist").textContent=L.segHist;g("lTv").textContent=L.segTv;g("lFilms").textContent=L.segFilms;g("lSeries").textContent=L.segSeries;g("lReplay").textContent=L.navReplay;g("lLect").textContent=L.onglLecteur;
g("telecom").textContent=L.telecom;g("fRetour").textContent=L.retour;construirePad();
g("nTv").onclick=function(){aller("tv");};g("nFilms").onclick=function(){aller("films");};g("nSeries").onclick=function(){aller("series");};
g("nReplay").onclick=function(){aller("replay");};g("nFav").onclick=function(){persoMode="fav";aller("perso");persoCle="";persoMarque();perso(true);};g("nHist").onclick=function(){persoMode="hist";aller("perso");persoCle="";persoMarque();perso(true);};
g("sFav").onclick=function(){persoMode="fav";persoCle="";persoMarque();perso(true);};g("sHist").onclick=function(){persoMode="hist";persoCle="";persoMarque();perso(true);};g("nLect").onclick=function(){aller("lecteur");};
g("fRetour").onclick=fermerFiche;
g("prec").onclick=function(){api("/api/pas",{sens:-1},true).then(poll);};
g("suiv").onclick=function(){api("/api/pas",{sens:1},true).then(poll);};
g("plus").onclick=function(){chaines(false);};g("plusK").onclick=plusK;
g("q").oninput=function(){clearTimeout(delai);delai=setTimeout(function(){requete=g("q").value;chaines(true);},300);};
g("qK").oninput=function(){clearTimeout(rDelai);rDelai=setTimeout(rechercher,450);};
g("rayon").onchange=function(){
  api("/api/catalogue/rayon",{k:kind,i:g("rayon").value},true).then(function(j){
    if(!j.ok&&j.erreur==="protegee"){alert(L.protegee);}
    cleK="";setTimeout(function(){catalogue(true);},500);
  });
};
g("langue").onchange=function(){
  api("/api/catalogue/langue",{k:kind,i:g("langue").value},true).then(function(){cleK="";setTimeout(function(){catalogue(true);},500);});
};
g("liste").onchange=function(){
  api("/api/liste",{id:g("liste").value},true).then(function(j){if(!j.ok&&j.erreur==="protegee"){alert(L.protegee);}poll();});
};
if("IntersectionObserver" in window){new IntersectionObserver(function(en){if(en[0].isIntersecting){plusK();}},{rootMargin:"700px"}).observe(g("sentinelle"));}
/* 2.81.2 : au réveil du téléphone (écran rallumé, Wi-Fi revenu), on redemande tout de suite l'état de la télé au lieu d'attendre ; la bannière « connexion perdue » ne s'affiche pas pendant que le réseau reprend. */
function reveil(){
  if(document.hidden)return;
  pertes=-2;poll(true);
  if(vue==="lecteur"){lecteur(true);}
}
document.addEventListener("visibilitychange",reveil);window.addEventListener("pageshow",reveil);window.addEventListener("online",reveil);window.addEventListener("focus",reveil);
poll(true);setInterval(function(){poll(false);},2000);
</script></body></html>"""

    /**
     * Version de la page ; le téléphone se recharge quand la télé en annonce une autre.
     */
    val VERSION: String
        get() = "0.0.379"

    /**
     * Construit toute la page : textes de l'application passés au JavaScript, ambiance,
     * version et jeton de session injectés aux endroits réservés (`%%VERSION%%`,
     * `%%JETON%%`, `%%TEXTES%%`, `%%LOOKCLASSE%%`, `%%LOOKCSS%%`, `%%TITRE%%`).
     *
     * @param jeton jeton de session ; seuls ses lettres et chiffres sont gardés
     * @param look ambiance choisie sur la télé
     * @return la page entière, prête à être envoyée au navigateur
     */
    fun html(jeton: String, look: String = "modern"): String {
        // Builds a JSON object literal by joining "key":"value" pairs with commas inside braces;
        // each key must match a property that the script reads as L.<key>, such as L.aucune for an
        // empty channel list. Every value goes through Tr, so the phone receives only translated
        // text and needs no translation logic of its own. For reprendre, "@@" is passed as the
        // format argument so that it survives into the translated text. The script later swaps
        // "@@" for the resume position: "▶  Reprendre à @@" becomes "▶  Reprendre à 12:34" when
        // f.reprise is "12:34".
        val texts = "{" + listOf(
            "titre" to Tr.t("quavoLix : télécommande"),
            "liste" to Tr.t("Liste TV"),
            "cherche" to Tr.t("Rechercher une chaîne…"),
            "prec" to Tr.t("‹  Précédente"),
            "suiv" to Tr.t("Suivante  ›"),
            "plus" to Tr.t("Voir plus"),
            "aucune" to Tr.t("Aucune chaîne"),
            "protegee" to Tr.t("Liste protégée : donnez le code sur la télé."),
            "perdue" to Tr.t("Connexion perdue : reconnexion en cours…"),
            "perdueLongue" to Tr.t("Connexion perdue. Scannez de nouveau le code sur la télé."),
            "encours" to Tr.t("En cours de lecture"),
            "onglLecteur" to Tr.t("Lecteur"),
            "pause" to Tr.t("❚❚ Pause"),
            "lire" to Tr.t("▶ Lire"),
            "debut" to Tr.t("⏮ Début"),
            "stop" to Tr.t("■ Arrêter"),
            "suivantEp" to Tr.t("Épisode suivant"),
            "sautImpossible" to Tr.t("Déplacement impossible sur ce flux"),
            "formatA" to Tr.t("Format : Ajuster"),
            "formatR" to Tr.t("Format : Remplir"),
            "formatNote" to Tr.t("Le format se change en plein écran sur la télé."),
            "replay" to Tr.t("Replay en cours : les commandes sont sur la télé."),
            "audio" to Tr.t("Audio"),
            "aucuneAudio" to Tr.t("Aucune piste audio distincte annoncée par ce flux."),
            "sous" to Tr.t("Sous-titres"),
            "aucuneSous" to Tr.t("Aucun sous-titre annoncé par ce flux."),
            "desactives" to Tr.t("Désactivés"),
            "son" to Tr.t("Son"),
            "desactive" to Tr.t("Désactivé"),
            "volume" to Tr.t("Volume"),
            "muet" to Tr.t("Muet"),
            "veille" to Tr.t("Minuterie de veille"),
            "veilleOff" to Tr.t("Désactivée"),
            "epg" to Tr.t("EPG"),
            "epgVide" to Tr.t("EPG non disponible pour cette chaîne."),
            "infos" to Tr.t("ⓘ Infos A/V"),
            "actualiser" to Tr.t("Actualiser"),
            "aucuneLecture" to Tr.t("Aucune lecture en cours."),
            "segTv" to Tr.t("TV"),
            "segFilms" to Tr.t("Films"),
            "segSeries" to Tr.t("Séries"),
            "chercheFilm" to Tr.t("Rechercher un film"),
            "chercheSerie" to Tr.t("Rechercher une série"),
            "aucunFilm" to Tr.t("Aucun film dans cette liste"),
            "aucuneSerie" to Tr.t("Aucune série dans cette liste"),
            "chargeFilms" to Tr.t("Chargement des films…"),
            "chargeSeries" to Tr.t("Chargement des séries…"),
            "reprendre" to Tr.f("▶  Reprendre à %1\$s", "@@"),
            "lireF" to Tr.t("▶  Lire"),
            "depuisDebut" to Tr.t("↺  Depuis le début"),
            "versions" to Tr.t("Versions"),
            "episodes" to Tr.t("Épisodes"),
            "saisonsIndispo" to Tr.t("Saisons indisponibles"),
            "resumeAttente" to Tr.t("Résumé en cours de chargement…"),
            "resumeIndispo" to Tr.t("Résumé indisponible."),
            "aucunRes" to Tr.t("Aucun résultat."),
            "echecLecture" to Tr.t("La télé n'a pas pu lancer la lecture."),
            "reprendreC" to Tr.t("Reprendre"),
            "retour" to Tr.t("← Retour"),
            "navReplay" to Tr.t("Replay"),
            "telecom" to Tr.t("Télécommande"),
            "touchOk" to Tr.t("OK"),
            "touchMenu" to Tr.t("Menu"),
            "touchRetour" to Tr.t("Retour"),
            "chargement" to Tr.t("Chargement…"),
            "aucunReplay" to Tr.t("Aucun programme en replay pour cette chaîne."),
            "aucuneChaineReplay" to Tr.t("Aucune chaîne avec replay chez ce fournisseur."),
            "direct" to Tr.t("Direct"),
            "segPerso" to Tr.t("Ma liste"),
            "segFav" to Tr.t("Favoris"),
            "segHist" to Tr.t("Historique"),
            "aucunFav" to Tr.t("Aucun favori pour l’instant."),
            "aucunHist" to Tr.t("Rien dans l’historique pour l’instant."),
        ).joinToString(",") { Json.texte(it.first) + ":" + Json.texte(it.second) } + "}"
        // Each replace() substitutes every occurrence of its marker, and %%MARQUE%% never matches
        // inside %%MARQUE_A%% because an underscore follows the name there. The token keeps only
        // letters and digits, so it cannot end the quoted JavaScript string T. The version keeps
        // digits and dots, so "0.0.379" is injected unchanged and matches what /api/etat reports
        // as page. The title escapes & and < because it sits in HTML text. Texts are substituted
        // last, so a translation that happens to contain a marker is left literal, and "<\/" reads
        // back as "</" inside the JavaScript strings.
        return MODELE
            .replace("%%LANG%%", Tr.language)
            .replace("%%MARQUE_A%%", StringUtils.take(2, "TvZapeo"))
            .replace("%%MARQUE_B%%", StringUtils.takeLast(2, "TvZapeo"))
            .replace("%%MARQUE%%", "TvZapeo")
            .replace("%%TITRE%%", Tr.t("quavoLix : télécommande").replace("&", "&amp;").replace("<", "&lt;"))
            .replace("%%JETON%%", jeton.filter { it.isLetterOrDigit() })
            .replace("%%VERSION%%", VERSION.filter { it.isLetterOrDigit() || it == '.' })
            .replace("%%LOOKCLASSE%%", LookTelecommande.classe(look))
            .replace("%%LOOKCSS%%", LookTelecommande.CSS)
            // Le JSON est placé dans un <script> : "</" ne doit pas le refermer.
            .replace("%%TEXTES%%", texts.replace("</", "<\\/"))
    }
}
