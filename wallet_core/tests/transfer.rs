//! Transfers through the exported functions, from the "abandon x11 about" wallet.

use sha2::{Digest, Sha256};
use std::sync::OnceLock;
use wallet_core::ffi::{Reader, RustBuffer, RustCallStatus, Writer};
use wallet_core::keys::{keccak256, recover_public_key, tron_address_decode};
use wallet_core::transfer::*;

const PIN: &str = "2468";
const ME: &str = "0x9858EfFD232B4033E47d90003D41EC34EcaEda94";
const TO: &str = "0x5aAeb6053F3E94C9b9A09f33669435E7Ef1BeAed";
const ETH: i32 = 1;
const TRX: i32 = 3;
const USDT_ETH: i32 = 4;
const USDT_BSC: i32 = 5;

fn session() -> u64 {
    static S: OnceLock<u64> = OnceLock::new();
    *S.get_or_init(|| {
        let words = ["abandon"; 11].join(" ") + " about";
        wallet_core::wallet::import_wallet(&words, "t", PIN, 1, 1).unwrap().session_id
    })
}

fn buf(b: impl Into<Vec<u8>>) -> RustBuffer {
    RustBuffer::from_vec(b.into())
}

/// The result bytes, or the error as "input:<reason>" / "tag<n>".
fn out(r: RustBuffer, st: RustCallStatus) -> Result<Vec<u8>, String> {
    if st.code == 0 {
        return Ok(unsafe { r.into_vec() });
    }
    assert_eq!(st.code, 1);
    let e = unsafe { st.error_buf.into_vec() };
    let mut r = Reader::new(&e);
    Err(match r.read_i32().unwrap() {
        2 => format!("input:{}", r.read_string().unwrap()),
        t => format!("tag{t}"),
    })
}

/// Some(EvmFeeDto): gas 60000, max fee 30 gwei, tip 1 gwei, gas price 20 gwei, nonce 7.
fn evm(eip1559: bool, chain: u64) -> Vec<u8> {
    let mut w = Writer::new();
    w.put_u8(1);
    w.put_bool(eip1559);
    w.put_u64(60000);
    for s in ["30000000000", "1000000000", "20000000000"] {
        w.put_string(s);
    }
    w.put_u64(7);
    w.put_u64(chain);
    w.into_vec()
}

fn tron() -> Vec<u8> {
    let mut w = Writer::new();
    w.put_u8(1);
    w.put_string("abcd");
    w.put_string("0102030405060708");
    w.put_i64(1_700_000_060_000);
    w.put_i64(1_700_000_000_000);
    w.put_i64(0);
    w.put_u64(728126428);
    w.into_vec()
}

fn create(asset: i32, to: &str, amount: &str, evm: Vec<u8>, tron: Vec<u8>) -> Result<Vec<u8>, String> {
    let mut st = RustCallStatus::new();
    let a = buf(asset.to_be_bytes());
    let r = uniffi_wallet_core_fn_func_create_transfer_intent(session(), a, 0, buf(to), buf(amount), buf(evm), buf(tron), &mut st);
    out(r, st)
}

fn confirm(id: u64, pin: &str) -> Result<Vec<u8>, String> {
    let mut st = RustCallStatus::new();
    let r = uniffi_wallet_core_fn_func_confirm_and_sign_transfer(session(), id, buf(pin), &mut st);
    out(r, st)
}

/// View strings (network, from, to, amount, fee, fee asset, total), signed (network, txid, raw, sig).
fn sign(asset: i32, to: &str, amount: &str, evm: Vec<u8>, tron: Vec<u8>) -> (Vec<String>, Vec<String>) {
    let view = create(asset, to, amount, evm, tron).unwrap();
    let mut r = Reader::new(&view);
    let id = r.read_u64().unwrap();
    let mut v = vec![r.read_string().unwrap()];
    assert_eq!(r.read_i32().unwrap(), asset);
    v.extend((0..6).map(|_| r.read_string().unwrap()));
    let signed = confirm(id, PIN).unwrap();
    let mut r = Reader::new(&signed);
    (v, (0..4).map(|_| r.read_string().unwrap()).collect())
}

fn hex(s: &str) -> Vec<u8> {
    wallet_core::hexs::decode(s.trim_start_matches("0x")).unwrap()
}

fn uint(b: &[u8]) -> u128 {
    b.iter().fold(0, |a, &x| a << 8 | x as u128)
}

/// RLP item at the start of `b`: (header length, payload length).
fn rlp_head(b: &[u8]) -> (usize, usize) {
    let x = b[0] as usize;
    match x {
        0..=0x7f => (0, 1),
        0x80..=0xb7 => (1, x - 0x80),
        0xc0..=0xf7 => (1, x - 0xc0),
        _ => {
            let n = if x < 0xc0 { x - 0xb7 } else { x - 0xf7 };
            (1 + n, uint(&b[1..1 + n]) as usize)
        }
    }
}

/// Items of the RLP list `b`: (payload, whole encoding).
fn rlp_items(b: &[u8]) -> Vec<(Vec<u8>, Vec<u8>)> {
    let (h, n) = rlp_head(b);
    let mut body = &b[h..h + n];
    let mut items = Vec::new();
    while !body.is_empty() {
        let (h, n) = rlp_head(body);
        items.push((body[h..h + n].to_vec(), body[..h + n].to_vec()));
        body = &body[h + n..];
    }
    items
}

/// An RLP list of `body` (shorter than 256 bytes).
fn rlp_list(body: &[u8]) -> Vec<u8> {
    let head = if body.len() < 56 { vec![0xc0 + body.len() as u8] } else { vec![0xf8, body.len() as u8] };
    [&head[..], body].concat()
}

/// Checks txid and signature (recovers to ME); returns the RLP payloads.
fn check_evm(s: &[String], eip1559: bool) -> Vec<Vec<u8>> {
    let raw = hex(&s[2]);
    assert_eq!(hex(&s[1]), keccak256(&raw));
    let items = rlp_items(if eip1559 { &raw[1..] } else { &raw });
    let n = items.len() - 3;
    let signed: Vec<u8> = items[..n].iter().flat_map(|i| i.1.clone()).collect();
    let (unsigned, recid) = if eip1559 {
        ([&[2u8][..], &rlp_list(&signed)].concat(), uint(&items[n].0) as u8)
    } else {
        (rlp_list(&[&signed[..], &[1, 0x80, 0x80]].concat()), (uint(&items[n].0) - 37) as u8)
    };
    let mut rs = [0u8; 64];
    rs[32 - items[n + 1].0.len()..32].copy_from_slice(&items[n + 1].0);
    rs[64 - items[n + 2].0.len()..].copy_from_slice(&items[n + 2].0);
    assert_eq!(hex(&s[3]), [&rs[..], &[recid]].concat());
    let pk = recover_public_key(&rs, recid, &keccak256(&unsigned)).unwrap();
    assert_eq!(keccak256(&pk[1..])[12..], hex(ME));
    items.into_iter().map(|i| i.0).collect()
}

#[test]
fn eip1559_eth_transfer() {
    let (view, s) = sign(ETH, TO, "0.5", evm(true, 1), vec![0]);
    assert_eq!(view, ["ethereum", ME, TO, "0.5", "0.0018", "ETH", "0.5018"]);
    assert!(s[0] == "ethereum" && s[2].starts_with("0x02"));
    let f = check_evm(&s, true);
    let nums = [0, 1, 2, 3, 4, 6].map(|i| uint(&f[i]));
    assert_eq!(nums, [1, 7, 1_000_000_000, 30_000_000_000, 60000, 5 * 10u128.pow(17)]);
    assert!(f[5] == hex(TO) && f[7].is_empty() && f[8].is_empty() && f.len() == 12);
}

#[test]
fn legacy_eth_transfer() {
    let (_, s) = sign(ETH, TO, "1", evm(false, 1), vec![0]);
    let f = check_evm(&s, false);
    assert!([37, 38].contains(&uint(&f[6])));
    assert_eq!((uint(&f[1]), uint(&f[4])), (20_000_000_000, 10u128.pow(18)));
}

#[test]
fn usdt_bsc_transfer() {
    let (view, s) = sign(USDT_BSC, TO, "1.5", evm(false, 56), vec![0]);
    assert_eq!(view[6], "1.5 USDT + 0.0012 BNB");
    let items = rlp_items(&hex(&s[2]));
    assert_eq!(items[3].0, hex("0x55d398326f99059fF775485246999027B3197955"));
    assert!(items[4].0.is_empty());
    let amount = (15 * 10u128.pow(17)).to_be_bytes();
    let data = ["a9059cbb", &"0".repeat(24), &TO[2..], &"0".repeat(32), &wallet_core::hexs::encode(&amount)].concat();
    assert_eq!(items[5].0, hex(&data));
}

#[test]
fn trx_transfer() {
    let (view, s) = sign(TRX, "TR7NHqjeKQxGTCi8q8ZY4pL8otSzgjLj6t", "12.5", vec![0], tron());
    assert_eq!((view[0].as_str(), view[6].as_str()), ("tron", "12.5"));
    // Transaction { 1: raw_data (a two-byte length), 2: signature }.
    let tx = hex(&s[2]);
    assert_eq!(tx[0], 0x0a);
    let n = (tx[1] & 0x7f) as usize | (tx[2] as usize) << 7;
    let (raw, sig) = tx[3..].split_at(n);
    assert_eq!(sig[..2], [0x12, 65]);
    let txid: [u8; 32] = Sha256::digest(raw).into();
    assert_eq!(hex(&s[1]), txid);
    assert_eq!(hex(&s[3]), sig[2..]);
    let pk = recover_public_key(sig[2..66].try_into().unwrap(), sig[66] - 27, &txid).unwrap();
    assert_eq!(keccak256(&pk[1..])[12..], tron_address_decode(&view[1]).unwrap()[1..]);
}

#[test]
fn bad_input_is_rejected() {
    let bad_case = TO.replace("5aA", "5AA");
    assert_eq!(create(ETH, &bad_case, "1", evm(true, 1), vec![0]), Err("input:to_address".into()));
    assert_eq!(create(USDT_ETH, TO, "1.0000001", evm(true, 1), vec![0]), Err("input:amount_decimals".into()));
    assert_eq!(create(ETH, TO, "1", vec![0], vec![0]), Err("input:evm_fee".into()));
    assert_eq!(create(ETH, TO, "1", evm(true, 56), vec![0]), Err("input:chain_mismatch".into()));
    // A wrong PIN uses the intent up.
    let id = Reader::new(&create(ETH, TO, "1", evm(true, 1), vec![0]).unwrap()).read_u64().unwrap();
    assert_eq!(confirm(id, "0000"), Err("tag3".into()));
    assert_eq!(confirm(id, PIN), Err("tag6".into()));
}
